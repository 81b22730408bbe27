package tech.dorvinix.dpp.memory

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
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse
import tech.dorvinix.dpp.api.model.WorkValues
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

class WorkFormViewModel(
    private val client: DppClient,
    private val propertyId: String,
    /** The asset the form was opened for, if any. */
    private val assetId: String?,
    private val onSaved: () -> Unit,
    /** Present when this work marks a stored reminder done; absent otherwise. */
    private val reminderId: String? = null,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<WorkOptions>>(Load.Loading)
    val options: StateFlow<Load<WorkOptions>> = loaded.asStateFlow()

    private val current = MutableStateFlow(WorkFormState())
    val state: StateFlow<WorkFormState> = current.asStateFlow()

    /** The draft returned by the last parse, sent along with the save. */
    private var draft: WorkValues? = null
    /** The reminder id taken from the prefill, sent along with the save. */
    private var closing: String? = null
    /** Idempotency key, reused across retries until the fields change. */
    private var createKey: Keyed<WorkFields>? = null

    init {
        load()
    }

    fun retry() {
        // Only a failed load can be retried, so a load that is running or finished is never
        // started twice.
        if (loaded.value is Load.Failed) load()
    }

    /** Applies an edit to the fields unless a save or parse is in progress. */
    fun edit(change: (WorkFields) -> WorkFields) = current.update {
        if (it.busy) it else it.copy(fields = change(it.fields))
    }

    /** Appends dictated text to the text field, separated by a single space. */
    fun dictated(text: String) = current.update {
        val existing = it.fields.text
        // For example, "fix tap " plus "leaking" gives "fix tap leaking"; a blank field takes the
        // dictated text as it is.
        it.copy(fields = it.fields.copy(text = if (existing.isBlank()) text else "${existing.trimEnd()} $text"))
    }

    fun openPicker(picker: WorkPicker) = current.update {
        if (it.busy) it else it.copy(picking = picker)
    }

    fun closePicker() = current.update { it.copy(picking = null) }

    fun pick(item: PickerItem) = current.update {
        val fields = when (it.picking) {
            WorkPicker.Kind -> it.fields.copy(kind = item.id)
            WorkPicker.Asset -> it.fields.copy(assetId = item.id)
            // Picking with no picker open leaves the fields unchanged and still clears the picker.
            null -> it.fields
        }
        it.copy(fields = fields, picking = null)
    }

    /**
     * Sends the text to the server parser and merges the values it returns into the fields; the
     * returned draft is kept for the save.
     */
    fun parse() {
        // Parsing sets only the parsing flag, so edits made during the request survive; the
        // returned values are merged into the fields as they are at that time.
        val ui = current.value
        if (ui.busy) return
        val formOptions = (loaded.value as? Load.Ready)?.value ?: return
        if (!formOptions.textEnabled) return
        current.update { it.copy(parsing = true, notice = null) }
        viewModelScope.launch {
            try {
                val parsed = client.parseWork(propertyId, ui.fields.parse(assetId))
                draft = parsed.draft
                current.update {
                    it.copy(
                        fields = parsed.values.fields(it.fields),
                        hints = parsed.fields.associateBy { field -> field.key },
                        errors = emptyMap(),
                        parsing = false,
                    )
                }
            } catch (e: ApiFailure) {
                refused(e)
            }
        }
    }

    fun submit() {
        // The fields are captured before busy is set; edit() ignores changes while busy, so what
        // is sent matches what the user saw on pressing save.
        val ui = current.value
        if (ui.busy) return
        if (loaded.value !is Load.Ready) return
        current.update { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            try {
                // The key stays the same across retries until the fields change; the text is
                // left out of the comparison.
                val keyed = createKey.keyFor(ui.fields.copy(text = ""), newId)
                createKey = keyed
                // keyed.key must parse as a UUID, because the server receives it as one; the
                // default newId produces a random UUID string.
                client.createWork(propertyId, ui.fields.create(assetId, UUID.fromString(keyed.key), draft, closing))
                current.update { it.copy(saving = false, errors = emptyMap()) }
                onSaved()
            } catch (e: ApiFailure) {
                // A stale refusal drops the prefilled reminder id from later saves.
                if (e.code == ErrorCode.Stale) closing = null
                refused(e)
            }
        }
    }

    /**
     * Shows the per-field errors; when none of them belongs to a field the form knows, the
     * failure's own text is shown as a notice.
     */
    private fun refused(e: ApiFailure) {
        val errors = fieldErrors(e)
        // A notice appears only when no error names a known field; the failure's detail is
        // preferred over its generic text.
        val notice = if (errors.keys.any { it in WORK_FIELDS }) null else e.detail ?: e.shownText()
        current.update { it.copy(errors = errors, notice = notice, saving = false, parsing = false) }
    }

    private suspend fun prefillOrNotice(reminderId: String) {
        try {
            val done = client.reminderForm(propertyId, reminderId).done
            closing = done.reminderId
            current.update { it.copy(fields = done.fields(it.fields)) }
        } catch (f: ApiFailure) {
            // A missing reminder leaves the form as it is and shows a notice; any other failure
            // propagates.
            if (f.code != ErrorCode.NotFound) throw f
            current.update { it.copy(notice = f.detail ?: f.shownText()) }
        }
    }

    /** Loads the picker options, then prefills from the reminder being edited, if any. */
    private fun load() {
        // Loading is set before the coroutine starts, so a second retry() call in the meantime
        // does nothing.
        loaded.value = Load.Loading
        viewModelScope.launch {
            // The prefill runs before Ready is set. A prefill failure other than NotFound makes
            // the whole load Failed, so retry() fetches the options again.
            loaded.value = try {
                val formOptions = client.workOptions(propertyId, assetId)
                reminderId?.let { prefillOrNotice(it) }
                Load.Ready(formOptions)
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
        }
    }
}

// Field names the work form knows about.
internal val WORK_FIELDS = setOf(
    "work_text", "work_kind", "performed",
    "work_asset", "contractor", "cost",
    "description", "reminder_id",
)

// The option lists and the attach-to choices are independent fetches — run them
// together.
internal suspend fun DppClient.workOptions(
    propertyId: String,
    assetId: String?,
): WorkOptions = coroutineScope {
    val config = async { this@workOptions.works(propertyId, assetId) }
    // Attach-to choices are fetched only when no asset is fixed; otherwise the list stays empty.
    val assets = async {
        if (assetId == null) this@workOptions.assets(propertyId).items else emptyList()
    }
    // Awaiting works first still lets the assets fetch run alongside it. If either fetch fails,
    // coroutineScope cancels the other.
    val works = config.await()
    WorkOptions(
        kinds = works.kindOptions.map { it.picker() },
        textEnabled = works.textEnabled,
        assets = assets.await().map { PickerItem(id = it.id.toString(), title = it.title) },
    )
}

private fun Option.picker() = PickerItem(id = value, title = label)

/**
 * A fixed assetId takes precedence over the one in the form.
 */
internal fun WorkFields.parse(assetId: String?): WorkParse =
    WorkParse(
        workText = text,
        workKind = kind,
        performed = performed,
        workAsset = assetId ?: this.assetId,
        contractor = contractor,
        cost = cost,
        description = description,
    )

// Copies the parsed values into the form, keeping the typed text.
internal fun WorkValues.fields(was: WorkFields): WorkFields =
    WorkFields(
        text = was.text,
        kind = workKind,
        performed = performed,
        assetId = workAsset,
        contractor = contractor,
        cost = cost,
        description = description,
    )

/**
 * Blank optional fields are sent as null, while kind and performed are sent as typed. A reminderId
 * that is not a UUID makes UUID.fromString throw.
 */
internal fun WorkFields.create(
    assetId: String?,
    clientEventId: UUID,
    draft: WorkValues?,
    reminderId: String?,
): WorkCreate =
    WorkCreate(
        workKind = kind,
        performed = performed,
        workAsset = (assetId ?: this.assetId).ifBlank { null },
        contractor = contractor.ifBlank { null },
        cost = cost.ifBlank { null },
        description = description.ifBlank { null },
        reminderId = reminderId?.let(UUID::fromString),
        clientEventId = clientEventId,
        draft = draft,
    )
