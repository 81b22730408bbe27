package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ReminderConditions
import tech.dorvinix.dpp.api.model.ReminderDefaults

// This file shows part of the object Wire. This part holds the serializable Reminders model,
// which wraps the reminder items with their asset, snooze and interval option lists and
// optional defaults, conditions and notice.
// Used here, declared in other parts:
//   private constructor()
//   class Reminder
object Wire {
    /**
     * The four option lists have no default, so decoding fails if any of those keys is missing,
     * while defaults, conditions and notice may be absent and then become null. Keys use the
     * snake_case names given.
     */
    @Serializable
    data class Reminders(
        @SerialName("items")
        val items: List<Reminder>,
        @SerialName("asset_options")
        val assetOptions: List<Option>,
        @SerialName("snooze_options")
        val snoozeOptions: List<Option>,
        @SerialName("interval_options")
        val intervalOptions: List<Option>,
        @SerialName("defaults")
        val defaults: ReminderDefaults? = null,
        @SerialName("conditions")
        val conditions: ReminderConditions? = null,
        @SerialName("notice")
        val notice: String? = null,
    )
}
