/*
 * Serializable body holding one asset UUID under key asset_id; UUID needs a contextually
 * registered serializer.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentLinkCreate(
    @SerialName("asset_id")
    @Contextual val assetId: UUID
)
