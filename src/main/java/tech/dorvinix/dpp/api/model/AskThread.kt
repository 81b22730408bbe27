/*
 * Holds one serializable thread record: its ids, pending/closed/retry flags, its list of turns,
 * and an optional asset id and retry delay.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskThread(
    @Contextual val id: UUID,
    @SerialName("property_id") @Contextual val propertyId: UUID,
    val pending: Boolean,
    val closed: Boolean,
    val retry: Boolean,
    val turns: List<AskTurn>,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
    @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
)
