package tech.dorvinix.dpp.reminders

import java.util.UUID
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.ui.isoDay
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderSnooze
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Public and top-level, unlike this file's private helpers, so other files can use these string
 * keys directly.
 */
const val DEFAULTS = "defaults"
const val CONDITIONS = "conditions"

/** The create form's editable fields for validation. */
private val CREATE_FIELDS = setOf(
    ReminderField.TITLE,
    ReminderField.DUE,
    ReminderField.INTERVAL,
)

/** Build the create body; an unparsed date fails with [ApiFailure]. */
@Throws(ApiFailure::class)
private fun ReminderFields.body(asset: String?, clientEventId: UUID) = ReminderCreate(
    reminderTitle = title.trim(),
    reminderDue = isoDay(due, ReminderField.DUE),
    reminderInterval = interval.ifBlank { null },
    reminderAsset = (asset ?: assetId).ifBlank { null },
    clientEventId = clientEventId,
)

/** The reminder list of a property, or of one asset in it, with its acts and create sheet. */
class RemindersViewModel(
    private val client: DppClient,
    private val propertyId: String,
    /** `null` = the property-wide list. */
    private val assetId: String?,
    private val onChanged: () -> Unit = {},
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<Wire.Reminders>>(Load.Loading)
    val reminders: StateFlow<Load<Wire.Reminders>> = loaded.asStateFlow()

    private val current = MutableStateFlow(RemindersState())
    val state: StateFlow<RemindersState> = current.asStateFlow()

    // One key per act, held until it lands so a retry of a call that did not land is re-sent as
    // the SAME act. A new act takes a fresh id, so a deliberate repeat stays distinct.
    private var snoozeKey: Keyed<Pair<String, Int>>? = null
    private var defaultsKey: Keyed<Unit>? = null
    private var conditionsKey: Keyed<String>? = null
    private var createKey: Keyed<ReminderFields>? = null

    init {
        load()
    }

    /** Load again, only after a failed load. */
    fun retry() {
        // Presses while loading or loaded are ignored, so no second load starts.
        if (reminders.value is Load.Failed) load()
    }

    /** Fetches the list again when one is shown, keeping it on screen until the new one arrives. */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    /** Open the create sheet with a blank form and clear the shown detail. Refused while an act
     *  runs or the sheet is already open. */
    fun openCreate() = current.update { s ->
        if (s.acting != null || s.creating != null) s
        else s.copy(notice = null, creating = ReminderCreateForm())
    }

    fun closeCreate() = current.update { s ->
        val form = s.creating ?: return@update s
        // A saving sheet cannot close, so the reply always lands on an open form.
        if (form.saving) s else s.copy(creating = null)
    }

    /** One field edit. */
    fun edit(change: (ReminderFields) -> ReminderFields) =
        editCreate { it.copy(fields = change(it.fields)) }

    fun openPicker(picker: ReminderPicker) = editCreate { it.copy(picking = picker) }

    fun closePicker() = editCreate { it.copy(picking = null) }

    /** The chosen id goes to the field the picker was opened for, and the picker closes. */
    fun pick(item: PickerItem) = editCreate { form ->
        when (form.picking) {
            // With no picker open, a pick is ignored.
            null -> form
            ReminderPicker.Interval -> form.copy(fields = form.fields.copy(interval = item.id), picking = null)
            ReminderPicker.Asset -> form.copy(fields = form.fields.copy(assetId = item.id), picking = null)
        }
    }

    /** Create the form's reminder. The key is held until it lands, so a retry of a lost reply is
     *  the SAME create. The list reloads whole — the server's rows are authoritative. */
    fun create() {
        val form = current.value.creating?.takeUnless { it.saving } ?: return
        // The held key is passed in, so a create that did not land can go out again under the same
        // id.
        val key = createKey.keyFor(form.fields, newId)
        createKey = key
        editCreate { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            try {
                // newId must yield UUID text, because UUID.fromString throws on anything else.
                client.createReminder(propertyId, form.fields.body(assetId, UUID.fromString(key.key)))
            } catch (e: ApiFailure) {
                refusedCreate(e)
                return@launch
            }
            // Released only once the create landed; a refusal returns before here and keeps it.
            createKey = null
            current.update { it.copy(creating = null) }
            onChanged() // tells the owner the reminders changed
            reload()
        }
    }

    /** Snooze a reminder for [days]. The key is held until it lands, so a retry of a lost reply is
     *  the SAME act. */
    fun snooze(reminderId: String, days: Int) {
        act(reminderId) {
            // The key is bound to both the reminder and the day count.
            val key = snoozeKey.keyFor(reminderId to days, newId)
            snoozeKey = key
            client.snoozeReminder(propertyId, reminderId, ReminderSnooze(days, UUID.fromString(key.key)))
            // Cleared only after the call returns; a failure that is not stale keeps the key, so
            // pressing again re-sends the same id.
            snoozeKey = null
            // No list comes back from a snooze, so the act reloads.
            null
        }
    }

    /** Disable a reminder outright. */
    fun disable(reminderId: String) = act(reminderId) {
        try {
            client.disableReminder(propertyId, reminderId)
        } catch (e: ApiFailure) {
            // A reminder that is already gone is where this act meant to leave it, and the reload
            // after the act shows the truth. Anything else still fails the act.
            if (e.code != ErrorCode.NotFound) throw e
        }
        // No list comes back from a disable, so the act reloads.
        null
    }

    fun applyDefaults() {
        // There is no asset to apply defaults to in the property-wide list.
        val asset = assetId ?: return
        act("defaults") {
            val key = defaultsKey.keyFor(Unit, newId)
            defaultsKey = key
            // The key is cleared only on success, and the call's answer still passes through as
            // the act's result.
            client.applyReminderDefaults(propertyId, asset, ReminderDefaultsApply(UUID.fromString(key.key)))
                .also { defaultsKey = null }
        }
    }

    /** Open the residents picker. Refused while an act runs or the create sheet is open. */
    fun askResidents() = current.update { s ->
        if (s.acting != null || s.creating != null) s
        else s.copy(askingResidents = true)
    }

    fun closeResidents() = current.update { it.copy(askingResidents = false) }

    /** Record the residents' answer for the asset. The key is held until it lands, so a retry is
     *  the SAME act. */
    fun answerResidents(item: PickerItem) {
        val asset = assetId ?: return
        // The picker closes even when act refuses the press.
        current.update { it.copy(askingResidents = false) }
        act("conditions") {
            val key = conditionsKey.keyFor(item.id, newId)
            conditionsKey = key
            // The key is cleared only on success, and the call's answer still passes through as
            // the act's result.
            client.setConditions(propertyId, asset, ConditionsSet(item.id, UUID.fromString(key.key)))
                .also { conditionsKey = null }
        }
    }

    /** Run one act; [acting] names what is busy. At most one act is in flight and none while the
     *  create sheet is open: a press meanwhile is a no-op. */
    private fun act(acting: String, call: suspend () -> Wire.Reminders?) {
        // Checked before launching, so two quick presses cannot both start an act.
        if (current.value.acting != null || current.value.creating != null) return
        // An earlier failure's detail is cleared, so it cannot outlive the new act.
        current.update { it.copy(acting = acting, notice = null) }
        viewModelScope.launch {
            val fresh = try {
                call()
            } catch (e: ApiFailure) {
                // The state the act was bound to moved, or the row is already gone: the keys are
                // released, so a retake is a NEW act, and the list reloads.
                val stale = e.code == ErrorCode.Stale || e.code == ErrorCode.NotFound
                current.update {
                    it.copy(acting = null, notice = e.detail ?: e.shownText())
                }
                if (stale) {
                    snoozeKey = null
                    defaultsKey = null
                    conditionsKey = null
                    reload()
                }
                return@launch
            }
            current.update { it.copy(acting = null) }
            onChanged()
            // An answer that carries the whole list is authoritative, so land it without an extra
            // round-trip; only an empty answer is worth a reload.
            if (fresh != null) loaded.value = Load.Ready(fresh) else reload()
        }
    }

    /** A create the server refused: the draft stays, with the field errors shown. A refusal that
     *  names no shown field resolves to the asset's error, the detail or the failure's text. */
    private fun refusedCreate(e: ApiFailure) {
        val fields = fieldErrors(e)
        // When any error names a field this form shows, those field errors say it all and no
        // whole-form error is set. Otherwise the asset's error is used, since the per-asset form
        // has no asset field to show it on.
        val whole = if (fields.keys.any { it in createFields() }) null
        else fields["reminder_asset"] ?: e.detail ?: e.shownText()
        current.update {
            it.copy(
                creating = it.creating?.copy(errors = fields, notice = whole, saving = false),
            )
        }
    }

    private fun editCreate(change: (ReminderCreateForm) -> ReminderCreateForm) =
        current.update { s ->
            val form = s.creating ?: return@update s
            // While a create is saving, the form is frozen, so the draft sent is the one shown.
            if (form.saving) s else s.copy(creating = change(form))
        }

    /** The fields this list's form shows; the property-wide list also asks for the asset. */
    private fun createFields(): Set<String> =
        if (assetId == null) CREATE_FIELDS + "reminder_asset" else CREATE_FIELDS

    private fun load() {
        // Set before the launch, so the list reads Loading at once.
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        loaded.value = try {
            // Loading is not set here, so the list stays shown while it refreshes after an act.
            Load.Ready(client.reminders(propertyId, assetId))
        } catch (e: ApiFailure) {
            (e.merge)?.takeIf { e.code == ErrorCode.Merged }?.let(onMerged)
            Load.Failed(e.shownText())
        }
    }
}
