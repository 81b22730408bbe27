package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial update for an asset. Every field but `version` is optional;
 * only set the ones you want to write.
 */
@Serializable
public data class AssetPatch(
    public val version: String,
    @SerialName("tags_fingerprint") public val tagsFingerprint: String? = null,
    public val kind: String? = null,
    public val title: String? = null,
    public val manufacturer: String? = null,
    public val model: String? = null,
    public val serial: String? = null,
    public val installed: String? = null,
    @SerialName("warranty_until") public val warrantyUntil: String? = null,
    @SerialName("location_id") public val locationId: @Contextual UUID? = null,
    @SerialName("asset_tags") public val assetTags: List<@Contextual UUID>? = null,
    @SerialName("asset_new_tag") public val assetNewTag: String? = null,
    @SerialName("cover_media_id") public val coverMediaId: String? = null,
)
