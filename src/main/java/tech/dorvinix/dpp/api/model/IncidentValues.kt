/*
 * Holds five incident text fields, serialized under snake_case keys.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the five keys is missing.
 */
@Serializable
data class IncidentValues(
    @SerialName("incident_title")
    val incidentTitle: String,
    @SerialName("incident_occurred")
    val incidentOccurred: String,
    @SerialName("incident_location")
    val incidentLocation: String,
    @SerialName("incident_asset")
    val incidentAsset: String,
    @SerialName("incident_description")
    val incidentDescription: String
)
