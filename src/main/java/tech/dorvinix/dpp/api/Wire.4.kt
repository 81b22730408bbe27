package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {
    // A thread of turns, with an optional asset id and an optional retry delay.
    @Serializable
    data class AskThread(
        val id: String,
        @SerialName("property_id") val propertyId: String,
        val pending: Boolean,
        val closed: Boolean,
        val retry: Boolean,
        val turns: List<AskTurn>,
        @SerialName("asset_id") val assetId: String? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    )
}
