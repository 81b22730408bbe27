/*
 * Serializes a reminder snooze body that carries a day count and an optional client event id.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReminderSnooze(
    val days: Int,
    @SerialName("client_event_id")
    @Contextual
    val clientEventId: UUID? = null,
)
