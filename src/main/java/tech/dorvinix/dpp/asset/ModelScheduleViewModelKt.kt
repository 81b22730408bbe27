package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.ScheduleApplyRow
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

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
