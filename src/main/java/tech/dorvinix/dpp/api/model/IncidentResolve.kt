/*
 * Serializable payload holding an incident's resolution and cause status, with snake_case JSON
 * keys set by SerialName.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncidentResolve(
    @SerialName("incident_resolution") val incidentResolution: String,
    @SerialName("incident_cause_status") val incidentCauseStatus: String,
    @SerialName("incident_cause_text") val incidentCauseText: String? = null,
    @SerialName("prior") val prior: IncidentOutcome? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
