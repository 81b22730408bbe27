package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {
    /**
     * retry_after_ms may be absent from the payload; it then decodes as null.
     */
    @Serializable
    data class Gallery(
        val items: List<GalleryItem>,
        val total: Int,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    )

    @Serializable
    data class GalleryItem(
        val id: String,
        @SerialName("status") val rawStatus: String,
        val title: String,
        @SerialName("thumb_url") val thumbUrl: String? = null,
    ) {
        /**
         * Getter without a backing field, so it is never serialized and reparses rawStatus on each
         * read.
         */
        val status: MediaState get() = MediaState.parse(rawStatus)
    }

}
