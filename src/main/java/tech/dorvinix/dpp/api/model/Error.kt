/*
 * Models the API's error payload for kotlinx.serialization, where snake_case JSON keys map to
 * camelCase properties through SerialName, and every property after code defaults to null so that
 * absent keys still decode.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Error object returned by the API; [code] is always present. */
@Serializable
data class Error(
    val type: String,
    val title: String,
    val status: Int,
    val code: Code,
    val detail: String? = null,
    /** Field-level errors keyed by field name. */
    val fields: Map<String, String>? = null,
    @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val merge: MergeTarget? = null,
    val suggestion: EmailSuggestion? = null,
) {
    /**
     * The entries carry no SerialName, so JSON matches the entry names themselves and the value
     * property plays no part in decoding.
     */
    @Serializable
    enum class Code(val value: String) {
        /**
         * Each value repeats its entry name exactly; keep the two equal when adding codes.
         */
        invalid("invalid"), unauthorized("unauthorized"), login_failed("login_failed"), forbidden("forbidden"), not_found("not_found"),
        conflict("conflict"), stale("stale"), limit("limit"), not_empty("not_empty"), duplicate("duplicate"), merge_mismatch("merge_mismatch"), merge_gone("merge_gone"),
        settled("settled"), merged("merged"), too_large("too_large"), unsupported_media("unsupported_media"), upgrade_required("upgrade_required"),
        /**
         * The backticks are needed because internal is a Kotlin keyword; the entry name is still
         * internal.
         */
        throttled("throttled"), quota_exhausted("quota_exhausted"), model_unavailable("model_unavailable"), model_not_configured("model_not_configured"), `internal`("internal")
    }
}
