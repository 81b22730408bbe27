/*
 * Serializable request body holding a question and an optional asset UUID, which is encoded
 * through a serializer registered contextually.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskRequest(
    val question: String,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
)
