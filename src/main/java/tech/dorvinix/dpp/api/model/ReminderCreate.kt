/*
 * Serializable reminder-creation payload with snake_case JSON keys, where only title and due lack
 * null defaults.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReminderCreate(
    @SerialName("reminder_title") val reminderTitle: String,
    @SerialName("reminder_due") val reminderDue: String,
    @SerialName("reminder_interval") val reminderInterval: String? = null,
    @SerialName("reminder_asset") val reminderAsset: String? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
