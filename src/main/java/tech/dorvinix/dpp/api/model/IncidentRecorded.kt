/*
 * Carries an Incident with an optional notice text and optional share offer for serialization.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing notice or share_offer keys decode as null, but incident must be present.
 */
@Serializable
data class IncidentRecorded(
    val incident: Incident,
    val notice: String? = null,
    @SerialName("share_offer") val shareOffer: IncidentShareOffer? = null,
)
