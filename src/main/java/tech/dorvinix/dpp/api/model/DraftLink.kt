package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// `assetId` is written as `asset_id` and uses the contextual UUID serializer.
@Serializable
data class DraftLink(
    val value: String,
    @SerialName(value = "asset_id")
    val assetId: @Contextual UUID,
    val title: String,
)
