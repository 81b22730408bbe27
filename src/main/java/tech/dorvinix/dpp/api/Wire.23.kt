package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire-format DTOs the API speaks.
 */
object Wire {

    /**
     * Only "status" must be present; status is a getter without backing field, so it is re-parsed
     * per read and not serialized.
     */
    @Serializable
    data class MediaStatus internal constructor(
        @SerialName("status") val rawStatus: String,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        @SerialName("confirm_url") val confirmUrl: String? = null,
        @SerialName("draft_id") val draftId: String? = null,
        @SerialName("parked") val parked: Boolean = false,
    ) {
        /** Parsed status. */
        val status: MediaState get() = MediaState.parse(rawStatus)
    }

    /**
     * Here id and title are required; match is likewise re-parsed per read.
     */
    @Serializable
    data class MergeTarget internal constructor(
        val id: String,
        val title: String,
        @SerialName("match") val rawMatch: String? = null,
    ) {
        /** Parsed match; a missing value is parsed as an empty string. */
        val match: MergeMatch get() = MergeMatch.parse(rawMatch ?: "")
    }
}
