/*
 * Serializable gallery entry whose UUID id needs a contextual serializer registered in the
 * serializers module; a missing thumb_url decodes as null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GalleryItem(
    @Contextual
    val id: UUID,
    val status: Status,
    val title: String,
    @SerialName("thumb_url")
    val thumbUrl: String? = null
) {
    /**
     * Each status is encoded as its lowercase SerialName, and the value property holds the same
     * string.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("pending")
        pending("pending"),

        @SerialName("ready")
        ready("ready"),

        @SerialName("failed")
        failed("failed");
    }
}
