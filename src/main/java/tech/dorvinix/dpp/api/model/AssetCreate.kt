/*
 * Carries the fields for creating an asset as a kotlinx.serialization payload; only kind and title
 * are required, and every other field defaults to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetCreate(
    val kind: String,
    val title: String,
    val manufacturer: String? = null,
    val model: String? = null,
    val serial: String? = null,
    val installed: String? = null,
    @SerialName("warranty_until") val warrantyUntil: String? = null,
    @SerialName("location_id") @Contextual val locationId: UUID? = null,
    @SerialName("asset_tags") val assetTags: List<@Contextual UUID>? = null,
    @SerialName("asset_new_tag") val assetNewTag: String? = null,
    @SerialName("cover_media_id") @Contextual val coverMediaId: UUID? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
