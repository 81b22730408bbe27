/*
 * Maps an incident record to JSON with snake_case keys. Only the title and the thread UUID are
 * required, and the other three fields default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding the contextual UUID needs a serializer registered in the Json instance's
 * SerializersModule.
 */
@Serializable
data class ProblemRecord(
    @SerialName("incident_title") val incidentTitle: String,
    @SerialName("thread_id") @Contextual val threadId: UUID,
    @SerialName("incident_description") val incidentDescription: String? = null,
    @SerialName("incident_asset") val incidentAsset: String? = null,
    @SerialName("incident_location") val incidentLocation: String? = null,
)
