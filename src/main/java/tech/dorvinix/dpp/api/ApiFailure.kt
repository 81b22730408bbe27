package tech.dorvinix.dpp.api

import java.io.IOException
import tech.dorvinix.dpp.api.model.EmailSuggestion

/**
 * The failure type the data layer throws. A non-2xx response carrying an
 * error body is mapped into this via [ApiFailure.from]; transport failures
 * become [Offline].
 */
open class ApiFailure(
    val code: ErrorCode,
    val status: Int,
    val title: String,
    val fields: Map<String, String> = emptyMap(),
    val detail: String? = null,
    val retryAfterMs: Long? = null,
    val downloadUrl: String? = null,
    val merge: Wire.MergeTarget? = null,
    val suggestion: EmailSuggestion? = null,
    cause: Throwable? = null,
) : Exception(title, cause) {

    /** 426 — the client must be updated; carries the download link if the server sent one. */
    class UpgradeRequired(downloadUrl: String?, title: String) :
        ApiFailure(ErrorCode.UpgradeRequired, 426, title, downloadUrl = downloadUrl)

    /** 401 with an unauthorized code — the session is no longer valid. */
    class SessionExpired(title: String) : ApiFailure(ErrorCode.Unauthorized, 401, title)

    /** No network / non-HTTP transport failure. */
    class Offline(cause: IOException) :
        ApiFailure(ErrorCode.Unknown, 0, cause.message.orEmpty(), cause = cause)

    companion object {
        /** Map a non-2xx [status] + raw error [body] to an ApiFailure. */
        fun from(status: Int, body: String): ApiFailure {
            val e = try {
                // Malformed or mismatched JSON throws SerializationException, a subclass of
                // IllegalArgumentException, so an unreadable error body falls back to defaults
                // rather than escaping.
                apiJson.decodeFromString(Wire.Error.serializer(), body)
            } catch (_: IllegalArgumentException) {
                null
            }
            // With no decodable body, the code defaults to Internal and the title to an empty
            // string.
            val code = e?.code ?: ErrorCode.Internal
            val title = e?.title.orEmpty()
            return when {
                // 426 is checked first, so an upgrade demand wins whatever code the body carries.
                status == 426 -> UpgradeRequired(e?.downloadUrl, title)
                // A 401 with any other code falls through to the generic failure, keeping its
                // fields and detail.
                status == 401 && code == ErrorCode.Unauthorized -> SessionExpired(title)
                else -> ApiFailure(
                    code = code,
                    status = status,
                    title = title,
                    fields = e?.fields ?: emptyMap(),
                    detail = e?.detail,
                    retryAfterMs = e?.retryAfterMs,
                    downloadUrl = e?.downloadUrl,
                    merge = e?.merge,
                    suggestion = e?.suggestion,
                )
            }
        }
    }
}
