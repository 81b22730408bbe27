/*
 * Carries a residents string with an optional client event UUID, serialized under client_event_id.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing client_event_id key decodes to null, and UUID requires a registered contextual
 * serializer.
 */
@Serializable
data class ConditionsSet(
    val residents: String,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
