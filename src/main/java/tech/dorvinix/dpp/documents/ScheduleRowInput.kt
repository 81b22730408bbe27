/*
 * One schedule form row, keeping the interval and due values as raw strings, with an optional page
 * and a list of notes.
 */
package tech.dorvinix.dpp.documents

data class ScheduleRowInput(
    val index: Int,
    val checked: Boolean,
    val title: String,
    val interval: String,
    val due: String,
    val needsInterval: Boolean,
    val page: Int?,
    val notes: List<String>,
)
