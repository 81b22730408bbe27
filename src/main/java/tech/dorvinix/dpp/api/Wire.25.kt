package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {
    /**
     * Decoding fails if a field without a default is missing; absent retry becomes false, absent
     * nullable fields null.
     */
    @Serializable
    data class Problem(
        val id: String,
        @SerialName("property_id") val propertyId: String,
        val pending: Boolean,
        val full: Boolean,
        val closed: Boolean,
        val materials: List<ProblemMaterial>,
        @SerialName("retry") val retry: Boolean = false,
        @SerialName("asset_id") val assetId: String? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        val summary: ProblemSummary? = null,
        @SerialName("incident_id") val incidentId: String? = null,
    )

}
