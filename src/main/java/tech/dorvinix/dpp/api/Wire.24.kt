package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal object Wire {
    @Serializable
    data class Merged(val target: Asset, @SerialName("source_id") val sourceId: String)

    @Serializable
    data class MergedRef(val id: String, val title: String)

    @Serializable
    data class PartialDate(@Contextual val value: OffsetDateTime, @SerialName("precision") val rawPrecision: String) {
        /**
         * Parsed on every read, so decoding succeeds whatever precision string arrives.
         */
        val precision: Precision get() = Precision.parse(rawPrecision)
    }
}
