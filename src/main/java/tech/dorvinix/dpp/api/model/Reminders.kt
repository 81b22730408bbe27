/*
 * Holds a reminders payload for kotlinx.serialization: reminder items plus the asset, snooze and
 * interval option lists, mapped from snake_case keys.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reminders(
    val items: List<Reminder>,
    @SerialName("asset_options")
    val assetOptions: List<Option>,
    @SerialName("snooze_options")
    val snoozeOptions: List<Option>,
    @SerialName("interval_options")
    val intervalOptions: List<Option>,
    val defaults: ReminderDefaults? = null,
    val conditions: ReminderConditions? = null,
    val notice: String? = null,
)
