/*
 * Lists the API's error codes by the text carried on the wire, and parse hands that text, every
 * entry and Unknown to parseWire. DppApi builds Internal itself when a 2xx body fails to decode or
 * a download address fails its host and port check.
 */
package tech.dorvinix.dpp.api

/** ——— коды ошибок сервиса. ——— */
enum class ErrorCode(override val wire: String) : WireEnum {
    Invalid("invalid"),
    Unauthorized("unauthorized"),
    LoginFailed("login_failed"),
    Forbidden("forbidden"),
    NotFound("not_found"),
    Conflict("conflict"),
    Stale("stale"),
    Limit("limit"),
    NotEmpty("not_empty"),
    Duplicate("duplicate"),
    MergeMismatch("merge_mismatch"),
    MergeGone("merge_gone"),
    Settled("settled"),
    Merged("merged"),
    TooLarge("too_large"),
    UnsupportedMedia("unsupported_media"),
    UpgradeRequired("upgrade_required"),
    Throttled("throttled"),
    QuotaExhausted("quota_exhausted"),
    ModelUnavailable("model_unavailable"),
    ModelNotConfigured("model_not_configured"),
    Internal("internal"),
    Unknown(""),
    ;

    companion object {
        fun parse(raw: String): ErrorCode = parseWire(raw, entries, Unknown)
    }
}
