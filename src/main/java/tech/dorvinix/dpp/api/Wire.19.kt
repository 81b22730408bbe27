package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AssetRef
import tech.dorvinix.dpp.api.model.IncidentOutcome
import tech.dorvinix.dpp.api.model.PlaceRef

/**
 * Holds the serializable wire types. In Incident, null-defaulted fields may be missing from input,
 * and shareLabel travels as "share_label".
 */
object Wire {

    /** An incident: id, title and date are required, the other details are optional. */
    @Serializable
    data class Incident(
        val id: String,
        val title: String,
        val occurred: PartialDate,
        val description: String? = null,
        val asset: AssetRef? = null,
        val location: PlaceRef? = null,
        val outcome: IncidentOutcome? = null,
        @SerialName("share_label") val shareLabel: String? = null,
    )
}
