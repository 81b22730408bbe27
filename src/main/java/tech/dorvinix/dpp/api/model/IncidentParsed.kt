package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads JSON key "values"; fields and draft have no defaults, so decoding
 * fails without them.
 */
@Serializable
data class IncidentParsed(
    @SerialName("values") val values: IncidentValues,
    val fields: List<DraftField>,
    val draft: IncidentValues,
)
