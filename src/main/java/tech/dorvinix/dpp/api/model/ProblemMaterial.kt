/*
 * Holds a serializable record with a kind, a creation time and optional text, media id and
 * thumbnail link, written with snake_case JSON keys.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Json instance needs serializers registered for OffsetDateTime and UUID, or the contextual
 * fields fail to encode.
 */
@Serializable
data class ProblemMaterial(
    val kind: Kind,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    val text: String? = null,
    @SerialName("media_id") @Contextual val mediaId: UUID? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
) {
    /**
     * Constants serialize by their Kotlin names, which each value repeats.
     */
    @Serializable
    enum class Kind(val value: String) {
        text("text"),
        photo("photo"),
        pick_asset("pick_asset"),
        pick_place("pick_place"),
        unpin("unpin"),
    }
}
