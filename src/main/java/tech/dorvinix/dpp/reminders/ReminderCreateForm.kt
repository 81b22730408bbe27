/*
 * Immutable reminder-creation form state whose defaults give an empty, error-free form with no
 * picker open.
 */
package tech.dorvinix.dpp.reminders

data class ReminderCreateForm(
    val fields: ReminderFields = ReminderFields(),
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val picking: ReminderPicker? = null,
)
