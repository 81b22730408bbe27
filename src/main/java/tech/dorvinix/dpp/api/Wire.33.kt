package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.SearchCarrier

internal object Wire {

    /**
     * Nullable fields default to null, so payloads that omit those keys still decode.
     */
    @Serializable
    internal data class SearchWork(
        val id: String,
        @SerialName("kind_title") val kindTitle: String,
        val performed: PartialDate,
        val contractor: String? = null,
        val description: String? = null,
        val carrier: SearchCarrier? = null,
    )

}
