/*
 * Holds the schedule form's input rows, a busy flag, notice text and a nullable Int picking value.
 */
package tech.dorvinix.dpp.documents

data class ScheduleFormState(
    val rows: List<ScheduleRowInput> = emptyList(),
    val busy: Boolean = false,
    val notice: String? = null,
    val picking: Int? = null,
)
