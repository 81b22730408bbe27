package tech.dorvinix.dpp.reminders

/** What the in-place edit is doing besides editing. */
data class ReminderEditState(
    val fields: ReminderEditFields = ReminderEditFields(),
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val picking: Boolean = false,
)
