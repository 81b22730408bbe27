/*
 * Due and interval inputs kept as raw strings, both empty by default.
 */
package tech.dorvinix.dpp.reminders

data class ReminderEditFields(
    val due: String = "",
    val interval: String = "",
)
