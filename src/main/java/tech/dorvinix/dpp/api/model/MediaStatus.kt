/*
 * Holds a media status reply decoded with kotlinx.serialization; draftId is contextual, so
 * decoding it needs a UUID serializer registered in the serializers module.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Media status response. Only `status` is required; the remaining fields
 * are optional and default to null when absent.
 */
@Serializable
data class MediaStatus(
    val status: Status,
    @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    @SerialName("confirm_url") val confirmUrl: String? = null,
    @SerialName("draft_id") @Contextual val draftId: UUID? = null,
    val parked: Boolean? = null,
) {
    /**
     * Wire names come from each constant's SerialName; value repeats the same string for code that
     * needs it outside serialization.
     */
    @Serializable
    enum class Status(val value: String) {
        /**
         * Any other status string fails decoding.
         */
        @SerialName("pending") pending("pending"),
        @SerialName("ready") ready("ready"),
        @SerialName("failed") failed("failed"),
    }
}
