package tech.dorvinix.dpp.reminders

/** The create form's fields. */
data class ReminderFields(
    val title: String = "",
    val due: String = "",
    val interval: String = "",
    val assetId: String = "",
)
