package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {

    /**
     * Decoding needs a contextual OffsetDateTime serializer registered in the format; only
     * question may be absent from the input.
     */
    @Serializable
    data class Share(
        val id: String,
        @SerialName("scope") val rawScope: String,
        @SerialName("state") val rawState: String,
        val title: String,
        val lead: String,
        @Contextual val until: OffsetDateTime,
        @SerialName("until_label") val untilLabel: String,
        val blocks: List<String>,
        val question: String? = null,
        @SerialName("ttl_days") val ttlDays: Int,
    ) {
        // Typed views of the raw scope and state strings; not serialized.
        val scope: ShareScope get() = ShareScope.parse(rawScope)
        /**
         * Parsed on each read, so decoding accepts any state string.
         */
        val state: ShareState get() = ShareState.parse(rawState)
    }
}
