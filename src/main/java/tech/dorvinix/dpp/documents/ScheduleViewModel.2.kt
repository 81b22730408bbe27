package tech.dorvinix.dpp.documents

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ScheduleState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ScheduleApplyRow
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * Groups without lines are dropped, and null models count as empty.
 */
fun Wire.Schedule.standing(): List<StandingGroup> = listOf(
    StandingGroup("У карточки есть типовой ориентир:", defaults),
    StandingGroup("По регламенту модели уже стоит:", models.orEmpty()),
).filter { it.lines.isNotEmpty() }

/**
 * The asset link needs an assetId and a standing group. The generic link appears only once the
 * schedule is Applied or Dismissed.
 */
fun Wire.Schedule.reminderLinks(): List<ReminderLink> = listOfNotNull(
    assetId?.takeIf { standing().isNotEmpty() }?.let { ReminderLink("Напоминания оборудования", it) },
    ReminderLink("Перейти к напоминаниям", null).takeIf { state in SETTLED },
)

fun Wire.Schedule.intervalItems(): List<PickerItem> =
    intervalOptions.map { PickerItem(it.value, it.label) }

/**
 * An interval value with no matching option is shown raw.
 */
fun Wire.Schedule.intervalLabel(row: ScheduleRowInput): String = when {
    row.needsInterval && row.interval.isBlank() -> "Выберите"
    else -> intervalOptions.firstOrNull { it.value == row.interval }?.label ?: row.interval
}

private val SETTLED = setOf(ScheduleState.Applied, ScheduleState.Dismissed)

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
 * Only checked rows are sent. Titles are trimmed and a blank interval becomes null.
 */
@Throws(ApiFailure::class)
internal fun List<ScheduleRowInput>.selected(): List<ScheduleApplyRow> =
    filter { it.checked }.map { row ->
        ScheduleApplyRow(
            index = row.index,
            title = row.title.trim(),
            due = isoDay(row.due, "due"),
            intervalMonths = row.interval.takeIf { it.isNotBlank() },
        )
    }
