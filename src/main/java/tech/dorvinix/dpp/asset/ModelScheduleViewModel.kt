package tech.dorvinix.dpp.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.ScheduleApplyRow
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem
import java.util.UUID

/**
 * The model schedule screen: loads the model's schedule rows, lets them be
 * edited and applies the checked ones. [key] is minted once per screen and
 * sent with every apply from it.
 */
class ModelScheduleViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String,
    private val onApplied: (Wire.Asset) -> Unit = {},
    private val onGone: () -> Unit = {},
    newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<ModelSchedule>>(Load.Loading)
    val schedule: StateFlow<Load<ModelSchedule>> = loaded.asStateFlow()

    private val current = MutableStateFlow(ModelScheduleFormState())
    val state: StateFlow<ModelScheduleFormState> = current.asStateFlow()

    /** One apply key per screen instance. */
    private val key: UUID = UUID.fromString(newId())

    init { load() }

    fun retry() {
        // Only a failed load is retried. While loading or ready this does nothing, so repeated
        // taps can't start parallel loads.
        if (loaded.value is Load.Failed) load()
    }

    /** Change one row. A no-op while an apply is in flight. */
    fun edit(index: Int, change: (ModelRowInput) -> ModelRowInput) = current.update { s ->
        if (s.busy) s else s.copy(rows = s.rows.map { if (it.index == index) change(it) else it })
    }

    /** Open the interval picker for a row. */
    fun openPicker(index: Int) = current.update { s -> if (s.busy) s else s.copy(picking = index) }

    fun closePicker() = current.update { s -> s.copy(picking = null) }

    /** Pick an interval for the row the picker was opened for. */
    fun pick(interval: String) {
        val index = current.value.picking ?: return
        // Ignored while busy, but the picker still closes below.
        edit(index) { it.copy(interval = interval) }
        closePicker()
    }

    /**
     * Apply the checked rows; the updated asset goes to [onApplied]. A
     * not-found or conflict failure re-reads the schedule; any other failure
     * is shown as a notice.
     */
    fun apply() {
        // This snapshot's rows are what gets sent. Edits are blocked from the busy flag below
        // until the result lands.
        val s = current.value
        // Does nothing until the schedule is loaded and carries an offer id. That shown id is what
        // the apply is made against.
        val schedule = (loaded.value as? Load.Ready)?.value ?: return
        val shown = schedule.offerId ?: return
        // A second tap while an apply is in flight is ignored.
        if (s.busy) return
        current.update { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            val asset = try {
                client.applyModelSchedule(
                    propertyId,
                    assetId,
                    ModelScheduleApply(shown, s.rows.selected(), key),
                )
            } catch (failure: ApiFailure) {
                // The server's detail text is preferred, with shownText as the fallback.
                // A date refused here before sending carries no detail: its field message is the notice.
                val text = failure.detail ?: failure.fields["due"] ?: failure.shownText()
                when (failure.code) {
                    // These two re-read the schedule, and reread clears busy on every path.
                    ErrorCode.NotFound, ErrorCode.Conflict -> reread(shown, text)
                    else -> current.update { it.copy(busy = false, notice = text) }
                }
                return@launch
            }
            current.update { it.copy(busy = false) }
            onApplied(asset)
        }
    }

    private suspend fun reread(shown: UUID, notice: String) {
        val fresh = try {
            client.modelSchedule(propertyId, assetId)
        } catch (refetch: ApiFailure) {
            // The refetch failure's own text is dropped in favour of the apply's notice. Only a
            // not-found refetch reports the asset as gone.
            current.update { it.copy(busy = false, notice = notice) }
            if (refetch.code == ErrorCode.NotFound) onGone()
            return
        }
        current.update { s ->
            s.copy(
                // Keep the edited rows while the offer is unchanged; otherwise
                // re-derive them from the fresh schedule.
                rows = if (fresh.offerId == shown) s.rows else fresh.formRows(),
                busy = false,
                notice = notice,
                picking = null,
            )
        }
        // Form rows are updated first, so a collector seeing Ready finds matching rows.
        loaded.value = Load.Ready(fresh)
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            try {
                val fetched = client.modelSchedule(propertyId, assetId)
                // Every row is replaced, discarding edits made before loading finished.
                current.update { it.copy(rows = fetched.formRows()) }
                loaded.value = Load.Ready(fetched)
            } catch (failure: ApiFailure) {
                loaded.value = Load.Failed(failure.detail ?: failure.shownText())
            }
        }
    }
}

/** The picker's items, one per interval option of the schedule. */
fun ModelSchedule.intervalItems(): List<PickerItem> =
    intervalOptions.map { PickerItem(it.value, it.label) }

/**
 * Shown label for a row's interval: "Выберите" for a needs-interval row with
 * no pick, else the matching option's label, else the raw interval.
 */
fun ModelSchedule.intervalLabel(row: ModelRowInput): String {
    // Only rows that need an interval get the prompt. A blank interval on any other row falls
    // through to the lookup below.
    if (row.needsInterval && row.interval.isBlank()) return "Выберите"
    // An interval with no matching option is shown as its raw value rather than hidden.
    return intervalOptions.firstOrNull { it.value == row.interval }?.label ?: row.interval
}

/** Seed editable inputs from the server value. */
internal fun ModelSchedule.formRows(): List<ModelRowInput> = rows.map { row ->
    ModelRowInput(
        index = row.index,
        checked = row.checked,
        title = row.title,
        interval = row.interval.orEmpty(),
        due = dayText(row.due),
        needsInterval = row.needsInterval,
        page = row.page,
        notes = row.notes,
    )
}

/**
 * The checked rows as apply rows, title trimmed and due date parsed. A blank
 * interval is sent as null, not as an empty string.
 */
internal fun List<ModelRowInput>.selected(): List<ScheduleApplyRow> =
    filter { it.checked }.map { row ->
        ScheduleApplyRow(
            index = row.index,
            title = row.title.trim(),
            due = isoDay(row.due, "due"),
            interval = row.interval.ifBlank { null },
        )
    }
