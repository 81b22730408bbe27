/*
 * Holds incident fields as a kotlinx-serializable record, and maps each property to an
 * incident_-prefixed JSON key.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only incident_text; any other key may be missing and then defaults to null.
 */
@Serializable
data class IncidentParse(
    @SerialName("incident_text") val incidentText: String,
    @SerialName("incident_title") val incidentTitle: String? = null,
    @SerialName("incident_occurred") val incidentOccurred: String? = null,
    @SerialName("incident_location") val incidentLocation: String? = null,
    @SerialName("incident_asset") val incidentAsset: String? = null,
    @SerialName("incident_description") val incidentDescription: String? = null,
)
