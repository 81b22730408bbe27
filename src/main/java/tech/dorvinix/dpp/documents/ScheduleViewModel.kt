/*
 * Loads one document's schedule into a Load state and keeps a separate editable list of rows that
 * the screen edits. Extraction and re-reads both go through watch, which keeps at most one
 * following job alive; follow shows each read, then polls while the server supplies a retry delay.
 * show fills the rows only while the table is empty, so later polls keep the user's edits. apply
 * sends the checked rows with a key fixed for the view model's lifetime, and a stale result clears
 * the rows so the next read can refill them.
 */
package tech.dorvinix.dpp.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ScheduleState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ScheduleApply
import tech.dorvinix.dpp.capture.PollEnd
import tech.dorvinix.dpp.capture.poll
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.model.ScheduleApplyRow
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * One document's extracted works. [state] is the editable table the screen binds to; [schedule]
 * is the loaded schedule the screen switches on.
 */
class ScheduleViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val documentId: String,
    /** Called after an apply succeeds. */
    private val onApplied: () -> Unit = {},
    newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // Job started by watch; replacing it cancels the running extract or refresh, so two followers
    // never write the state at once.
    private var watching: Job? = null
    // load sets this to Loading, show sets Ready, and a failed read sets Failed.
    private val loaded = MutableStateFlow<Load<Wire.Schedule>>(Load.Loading)
    val schedule: StateFlow<Load<Wire.Schedule>> = loaded.asStateFlow()

    private val current = MutableStateFlow(ScheduleFormState())
    val state: StateFlow<ScheduleFormState> = current.asStateFlow()

    /** Same key sent with every apply from this view model. */
    private val key = UUID.fromString(newId())

    init {
        // The first read starts as soon as the view model is built.
        load()
    }

    fun retry() {
        // Only a failed load is retried; during Loading or Ready this does nothing.
        if (loaded.value is Load.Failed) load()
    }

    /** Start schedule extraction and follow its progress. */
    fun extract() {
        // While busy, a second extract, an apply, any edit and opening the picker are all ignored.
        if (current.value.busy) return
        current.update { it.copy(busy = true, notice = null) }
        watch {
            val schedule =
                try {
                    client.extractSchedule(propertyId, documentId)
                } catch (failure: ApiFailure) {
                    current.update { it.copy(busy = false, notice = failure.detail ?: failure.shownText()) }
                    return@watch
                }
            // busy is cleared once the extract call returns, before polling, so the table can be
            // edited while the schedule is still being followed.
            current.update { it.copy(busy = false) }
            follow(schedule)
        }
    }

    fun edit(
        index: Int,
        change: (ScheduleRowInput) -> ScheduleRowInput,
    ) = current.update { state -> if (state.busy) state else state.copy(rows = state.rows.map { if (it.index == index) change(it) else it }) }

    fun openPicker(index: Int) = current.update { if (it.busy) it else it.copy(picking = index) }

    fun closePicker() = current.update { it.copy(picking = null) }

    fun pick(interval: String) {
        // Does nothing when no picker is open; otherwise it sets the interval and closes the
        // picker, even if busy turned the edit into a no-op.
        current.value.picking?.let { edit(it) { row -> row.copy(interval = interval) }.also { closePicker() } }
    }

    /** Register the selected rows of the table. */
    fun apply() {
        val entered = current.value
        // Rows are sent from this snapshot, so edits made after this point are not included.
        if (entered.busy || loaded.value !is Load.Ready) return
        current.update { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            val saved =
                try {
                    // selected() can throw ApiFailure while parsing dates, before any request is
                    // made, and the catch below handles that case. The same clientEventId goes
                    // with every apply.
                    client.applySchedule(propertyId, documentId, ScheduleApply(rows = entered.rows.selected(), clientEventId = key))
                } catch (failure: ApiFailure) {
                    // A stale failure clears the table and re-reads the schedule. A date refused here
                    // before sending carries no detail: its field message is the notice.
                    val stale = failure.code == ErrorCode.Stale
                    current.update {
                        // The notice comes from the failure detail first, then the due field
                        // message, then the generic text.
                        it.copy(rows = if (stale) emptyList() else it.rows, busy = false, notice = failure.detail ?: failure.fields["due"] ?: failure.shownText())
                    }
                    if (stale) refresh() // the re-read refills the table through show()
                    return@launch
                }
            current.update { it.copy(busy = false) }
            show(saved)
            // Runs only on success, after the saved schedule is shown.
            onApplied()
        }
    }

    private fun load() {
        // Resetting to Loading lets the screen show progress again on retry.
        loaded.value = Load.Loading
        refresh()
    }

    /** Re-read the schedule and follow it, cancelling any watch already running. */
    private fun refresh() =
        watch {
            val schedule =
                try {
                    read()
                } catch (failure: ApiFailure) {
                    loaded.value = Load.Failed(failure.shownText())
                    return@watch
                }
            follow(schedule)
        }

    private fun watch(block: suspend () -> Unit) {
        // Cancelling first means a refresh started from apply stops an extract follow that is
        // still polling.
        watching?.cancel()
        watching = viewModelScope.launch { block() }
    }

    /** One read of the schedule. */
    internal suspend fun read(): Wire.Schedule = client.schedule(propertyId, documentId)

    /**
     * Show the schedule and, while the server asks for a retry, wait and poll until it settles.
     * A stalled poll is reported in the form state.
     */
    private suspend fun follow(schedule: Wire.Schedule) {
        show(schedule)
        // With no retryAfterMs the schedule has settled and follow ends. Otherwise it waits that
        // many milliseconds before polling, for example 1500 means 1.5 s.
        delay(schedule.retryAfterMs ?: return)
        val end =
            try {
                // poll gets the reader, each result's retry delay and show as its callback; only a
                // Stalled end is reported.
                poll(::read, { it.retryAfterMs }, ::show)
            } catch (failure: ApiFailure) {
                current.update { it.copy(notice = failure.shownText()) }
                return
            }
        if (end == PollEnd.Stalled) current.update { it.copy(notice = STALLED) }
    }

    internal fun show(schedule: Wire.Schedule) {
        // loaded is always updated, but rows change only for a Ready schedule with an empty table.
        loaded.value = Load.Ready(schedule)
        // Fill the table only while it is empty, so entered edits are kept.
        if (schedule.state == ScheduleState.Ready) {
            current.update { if (it.rows.isEmpty()) it.copy(rows = schedule.formRows()) else it }
        }
    }

    companion object {
        const val STALLED = "Связь пропала, пока читалась инструкция. Откройте регламент заново — ответ дождётся."
    }
}

/**
 * Builds two labelled groups and drops the empty ones, so the result holds zero, one or two
 * groups.
 */
fun Wire.Schedule.standing(): List<StandingGroup> = listOf(
    StandingGroup("У карточки есть типовой ориентир:", defaults),
    StandingGroup("По регламенту модели уже стоит:", models.orEmpty()),
).filter { it.lines.isNotEmpty() }

/**
 * The first link needs both an assetId and at least one standing group; the second appears only
 * when the schedule is Applied or Dismissed.
 */
fun Wire.Schedule.reminderLinks(): List<ReminderLink> = listOfNotNull(
    assetId?.takeIf { standing().isNotEmpty() }?.let { ReminderLink("Напоминания оборудования", it) },
    ReminderLink("Перейти к напоминаниям", null).takeIf { state in SETTLED },
)

fun Wire.Schedule.intervalItems(): List<PickerItem> =
    intervalOptions.map { PickerItem(it.value, it.label) }

/**
 * An interval of "12" shows the label of the option whose value is "12", or the raw "12" if there
 * is none. A blank interval on a row that needs one shows the prompt.
 */
fun Wire.Schedule.intervalLabel(row: ScheduleRowInput): String = when {
    row.needsInterval && row.interval.isBlank() -> "Выберите"
    else -> intervalOptions.firstOrNull { it.value == row.interval }?.label ?: row.interval
}

private val SETTLED = setOf(ScheduleState.Applied, ScheduleState.Dismissed)

/**
 * A null intervalMonths becomes an empty string; the due day is formatted with dayText.
 */
internal fun Wire.Schedule.formRows(): List<ScheduleRowInput> =
    rows.map { row ->
        ScheduleRowInput(
            index = row.index,
            checked = row.checked,
            title = row.title,
            interval = row.intervalMonths?.toString().orEmpty(),
            due = dayText(row.due),
            needsInterval = row.needsInterval,
            page = row.page,
            notes = row.notes,
        )
    }

/**
 * Keeps only checked rows, trims titles and sends a blank interval as null. isoDay gets the field
 * name "due", which is the key apply reads from failure.fields.
 */
@Throws(ApiFailure::class)
internal fun List<ScheduleRowInput>.selected(): List<ScheduleApplyRow> =
    filter { it.checked }.map { row ->
        ScheduleApplyRow(
            index = row.index,
            title = row.title.trim(),
            due = isoDay(row.due, "due"),
            interval = row.interval.takeIf { it.isNotBlank() },
        )
    }
