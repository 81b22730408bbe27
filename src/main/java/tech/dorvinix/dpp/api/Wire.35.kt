package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ShareBlockChoice

object Wire {

    // ── Share ────────────────────────────────────────────────────────────────────

    @Serializable
    data class ShareCreated(val share: Share, val url: String)

    /**
     * JSON keys for the TTL fields are snake_case; a payload without last decodes with last as
     * null.
     */
    @Serializable
    data class ShareForm(
        val blocks: List<ShareBlockChoice>,
        @SerialName("ttl_options") val ttlOptions: List<Option>,
        @SerialName("ttl_days") val ttlDays: Int,
        val last: Share? = null,
    )
}
