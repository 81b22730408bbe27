/*
 * Serializable model of an attention summary: lead text, overdue and upcoming reminders, incident
 * and warranty links, and snooze options.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only snoozeOptions is renamed on the wire, to "snooze_options"; the other properties keep their
 * Kotlin names as keys.
 */
@Serializable
data class Attention(
    val lead: String,
    val overdue: List<Reminder>,
    val soon: List<Reminder>,
    val incidents: List<AttentionLink>,
    val warranties: List<AttentionLink>,
    @SerialName("snooze_options") val snoozeOptions: List<Option>,
)
