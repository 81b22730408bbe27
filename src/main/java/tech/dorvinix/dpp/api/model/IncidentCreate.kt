/*
 * Defines the JSON body for creating an incident; only the title and occurrence time are required,
 * and every other field defaults to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncidentCreate(
    @SerialName("incident_title") val incidentTitle: String,
    @SerialName("incident_occurred") val incidentOccurred: String,
    @SerialName("incident_location") val incidentLocation: String? = null,
    @SerialName("incident_asset") val incidentAsset: String? = null,
    @SerialName("incident_description") val incidentDescription: String? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
    val draft: IncidentValues? = null,
    @SerialName("thread_id") @Contextual val threadId: UUID? = null,
)
