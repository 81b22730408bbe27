/*
 * Serializable payload of schedule rows, plus an optional client_event_id UUID whose serializer
 * must be supplied at runtime because it is marked contextual.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleApply(
    val rows: List<ScheduleApplyRow>,
    @Contextual @SerialName("client_event_id") val clientEventId: UUID? = null,
)
