/*
 * Holds an incident's resolution and cause as a kotlinx-serializable record with snake_case JSON
 * keys.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except cause_text, which defaults to null.
 */
@Serializable
data class IncidentOutcome(
    val resolution: String,
    @SerialName("cause_status") val causeStatus: String,
    @SerialName("cause_title") val causeTitle: String,
    @SerialName("cause_text") val causeText: String? = null,
)
