/*
 * Serializable payload pairing an offer UUID with schedule rows, plus an optional client event
 * UUID.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID fields need a contextual serializer registered in the serializers module; a missing
 * client_event_id decodes to null.
 */
@Serializable
data class ModelScheduleApply(
    @SerialName("offer_id")
    @Contextual
    val offerId: UUID,
    val rows: List<ScheduleApplyRow>,
    @SerialName("client_event_id")
    @Contextual
    val clientEventId: UUID? = null,
)
