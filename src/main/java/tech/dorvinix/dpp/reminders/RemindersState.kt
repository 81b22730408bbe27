/*
 * Holds the reminder list's busy act, notice, create sheet and residents prompt.
 */
package tech.dorvinix.dpp.reminders

data class RemindersState(
    val acting: String? = null,
    val notice: String? = null,
    val creating: ReminderCreateForm? = null,
    val askingResidents: Boolean = false,
)
