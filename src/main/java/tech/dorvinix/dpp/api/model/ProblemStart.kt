/*
 * Pairs required text with an optional asset UUID that defaults to null and uses the JSON key
 * asset_id.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProblemStart(
    val text: String,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
)
