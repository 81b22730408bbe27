package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.IncidentValues

/**
 * Groups the serializable reply types; notice and share_offer default to null, so JSON that omits
 * them still decodes.
 */
object Wire {
    /** Result of parsing an incident: the parsed [values], the draft [fields] and the [draft] values. */
@Serializable
data class IncidentParsed(
    val values: IncidentValues,
    val fields: List<DraftField>,
    val draft: IncidentValues,
)

/** What recording returns: the [incident], an optional [notice], and an optional share offer. */
@Serializable
data class IncidentRecorded(
    val incident: Incident,
    val notice: String? = null,
    @SerialName("share_offer") val shareOffer: IncidentShareOffer? = null,
)
}
