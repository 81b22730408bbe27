package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AssetRow
import tech.dorvinix.dpp.api.model.PlaceRef
import tech.dorvinix.dpp.api.model.SearchDocument
import tech.dorvinix.dpp.api.model.SearchEmpty

object Wire {

    /**
     * Fields without a default are required, so decoding fails when one is absent; the last three
     * default to null and may be omitted.
     */
    @Serializable
    class Schedule(
        @SerialName("document_id")
        val documentId: String,
        val heading: String,
        val state: String,
        val lead: String,
        val extract: Boolean,
        @SerialName("link_needed")
        val linkNeeded: Boolean,
        val rows: List<String>,
        val defaults: List<String>,
        val today: String,
        @SerialName("interval_options")
        val intervalOptions: List<String>,
        @SerialName("retry_after_ms")
        val retryAfterMs: Long? = null,
        @SerialName("asset_id")
        val assetId: String? = null,
        val models: List<String>? = null,
    )

    /**
     * All four lists must be present, even if empty; only empty may be omitted, decoding to null.
     */
    @Serializable
    data class Search(
        val assets: List<AssetRow>,
        val documents: List<SearchDocument>,
        val works: List<SearchWork>,
        val places: List<PlaceRef>,
        val empty: SearchEmpty? = null,
    )

}
