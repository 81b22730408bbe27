package tech.dorvinix.dpp.reminders

/** Wire field ids shared by the create and edit validation maps. */
object ReminderField {
    /**
     * The only id in neither the create nor edit validation set.
     */
    const val ASSET = "reminder_asset"
    const val DUE = "reminder_due"
    const val INTERVAL = "reminder_interval"
    const val TITLE = "reminder_title"
}
