package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.EmailSuggestion

/**
 * Wire-format types. In Error, fields defaulting to null may be missing from the JSON; code
 * re-parses rawCode on every read, and rawCode keeps the string as received.
 */
object Wire {
    // ── Error envelope ───────────────────────────────────────────────────────

    @Serializable
    data class Error(
        val type: String,
        val title: String,
        val status: Int,
        @SerialName("code") val rawCode: String,
        val detail: String? = null,
        val fields: Map<String, String>? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        // Optional side-effect fields; absent from most error responses.
        @SerialName("download_url") val downloadUrl: String? = null,
        val merge: MergeTarget? = null,
        val suggestion: EmailSuggestion? = null,
    ) {
        // Typed view of the raw "code" string.
        val code: ErrorCode get() = ErrorCode.parse(rawCode)
    }
}
