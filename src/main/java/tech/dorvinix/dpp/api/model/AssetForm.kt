/*
 * Models an asset form payload, mapping snake_case JSON keys onto Kotlin properties.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding the UUID tags needs a contextual serializer registered with the Json instance, and
 * thumb_url may be omitted because it defaults to null.
 */
@Serializable
data class AssetForm(
    @SerialName("values")
    val values: AssetFormValues,
    @SerialName("asset_tags")
    val assetTags: List<@Contextual UUID>,
    val version: String,
    @SerialName("tags_fingerprint")
    val tagsFingerprint: String,
    @SerialName("thumb_url")
    val thumbUrl: String? = null,
)
