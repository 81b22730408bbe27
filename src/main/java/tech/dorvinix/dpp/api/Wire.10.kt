package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AttentionLink
import tech.dorvinix.dpp.api.model.Option

internal object Wire {

    // Overdue and upcoming reminders, incidents and warranties, with the snooze options offered.
    @Serializable
    data class Attention(
        val lead: String,
        val overdue: List<Reminder>,
        val soon: List<Reminder>,
        val incidents: List<AttentionLink>,
        val warranties: List<AttentionLink>,
        @SerialName("snooze_options") val snoozeOptions: List<Option>,
    )
}
