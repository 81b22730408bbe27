/*
 * Loads a reminder's reschedule form and its property's reminder list side by side, seeds the edit
 * fields from the form, and saves a reschedule built from the edited fields plus the form's
 * expected due and interval. The screen observes two flows: options (the title and interval picker
 * items) and the edit state. Edits are dropped while a save is in flight, and saving needs a
 * loaded form. A stale refusal reloads the form and restarts the edit with the failure's text.
 * Other refusals show field errors or a notice.
 */
package tech.dorvinix.dpp.reminders

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

/** The editable fields for validation. */
private val EDIT_FIELDS = setOf(ReminderField.DUE, ReminderField.INTERVAL)

/** The edit-form baseline from the route's preview. */
private fun ReminderForm.fields(): ReminderEditFields = ReminderEditFields(
    due = dayText(reminderDue),
    interval = reminderInterval,
)

/** Build the body for the edited fields against this baseline; an unparsed date fails with [ApiFailure]. */
@Throws(ApiFailure::class)
private fun ReminderEditFields.body(form: ReminderForm) = ReminderReschedule(
    reminderDue = isoDay(due, ReminderField.DUE),
    expectedDue = form.expectedDue,
    reminderInterval = interval.ifBlank { null },
    expectedInterval = form.expectedInterval.ifBlank { null },
)

/**
 * The reschedule screen: pick a new due date and interval and save them.
 */
class ReminderEditViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val reminderId: String,
    private val assetId: String?,
    private val onSaved: () -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // Stays Loading until read() returns, and retry() reloads only from Failed.
    private val _options = MutableStateFlow<Load<ReminderEditOptions>>(Load.Loading)
    val options: StateFlow<Load<ReminderEditOptions>> = _options.asStateFlow()

    private val current = MutableStateFlow(ReminderEditState())
    val state: StateFlow<ReminderEditState> = current.asStateFlow()

    /** The last loaded form — the record the reschedule is built against. */
    private var base: ReminderForm? = null
    // Kept after a failed save and handed back to keyFor on the next save; cleared after a
    // successful save and on a stale refusal.
    private var key: Keyed<ReminderReschedule>? = null

    init {
        load()
    }

    fun retry() {
        if (_options.value is Load.Failed) {
            load()
        }
    }

    fun edit(change: ReminderEditFields.() -> ReminderEditFields) =
        update { copy(fields = fields.change()) }

    fun openPicker() = update { copy(picking = true) }

    fun closePicker() = update { copy(picking = false) }

    fun pick(item: PickerItem) =
        update { copy(fields = fields.copy(interval = item.id), picking = false) }

    fun save() {
        // With no form (the first load is pending or failed, or a stale reload failed), a press
        // does nothing.
        val base = base ?: return
        // The snapshot is taken before saving flips, so the body uses the fields as they were at
        // the press.
        val sent = current.value
        if (sent.saving) return
        // This passes through update because saving is still false; from here on, edits and picker
        // changes are dropped until saving clears.
        update { copy(saving = true, notice = null) }
        viewModelScope.launch {
            try {
                // An unparsed due date throws ApiFailure here, inside the try, so refused() still
                // resets saving.
                val body = sent.fields.body(base)
                val keyed = key.keyFor(body, newId)
                key = keyed
                // The key string must parse as a UUID; the default newId makes random UUID
                // strings.
                client.rescheduleReminder(propertyId, reminderId, body.copy(clientEventId = UUID.fromString(keyed.key)))
                // This is cleared only after the call returns, so a failed call leaves the key
                // held for the next save.
                key = null
                // This goes through current directly, since the private update would skip any
                // change while saving is true.
                current.update { it.copy(saving = false) }
                onSaved()
            } catch (e: ApiFailure) {
                refused(e)
            }
        }
    }

    /** Applies [change] unless a save is in flight. */
    private fun update(change: ReminderEditState.() -> ReminderEditState) {
        current.update { if (it.saving) it else it.change() }
    }

    private fun load() {
        _options.value = Load.Loading
        viewModelScope.launch {
            _options.value =
                try {
                    val (form, options) = read()
                    base = form
                    // This replaces the whole state, so errors, notices and any edits made before
                    // the load finished are dropped.
                    current.value = ReminderEditState(fields = form.fields())
                    Load.Ready(options)
                } catch (e: ApiFailure) {
                    Load.Failed(e.shownText())
                }
        }
    }

    /** Loads the form and the reminder list side by side; the list gives the title and interval options. */
    private suspend fun read(): Pair<ReminderForm, ReminderEditOptions> =
        coroutineScope {
            val form = async { client.reminderForm(propertyId, reminderId) }
            val all = async { client.reminders(propertyId, assetId) }
            val loadedAll = all.await()
            val loadedForm = form.await()
            // The title is blank when the list has no row with this reminder's id.
            val title = loadedAll.items.firstOrNull { it.id == reminderId }?.title ?: ""
            val intervals = loadedAll.intervalOptions.map { PickerItem(it.value, it.label) }
            loadedForm to ReminderEditOptions(title, intervals)
        }

    /** A save failed: a stale record is reloaded, anything else shows its field errors or its text. */
    private suspend fun refused(e: ApiFailure) {
        if (e.code == ErrorCode.Stale) {
            return restamp(e)
        }

        val errors = fieldErrors(e)
        // If any error names due or interval, it shows at its field and the notice stays null;
        // otherwise the notice falls back from detail to shownText.
        val carriesEditField = errors.keys.any(EDIT_FIELDS::contains)
        val detail = if (!carriesEditField) e.detail ?: e.shownText() else null
        current.update { it.copy(errors = errors, notice = detail, saving = false) }
    }

    /** The record went stale: reload the form fresh and show the failure's text. */
    private suspend fun restamp(stale: ApiFailure) {
        key = null
        val detailText = stale.detail ?: stale.shownText()
        try {
            val fresh = client.reminderForm(propertyId, reminderId)
            base = fresh
            // A fresh state clears saving and errors and rebases the fields on the reloaded form.
            current.value = ReminderEditState(fields = fresh.fields(), notice = detailText)
        } catch (e: ApiFailure) {
            // With base null, save() stays a no-op, and saving is cleared so the screen is not
            // left busy.
            base = null
            current.update { it.copy(errors = emptyMap(), notice = detailText, saving = false) }
        }
    }
}
