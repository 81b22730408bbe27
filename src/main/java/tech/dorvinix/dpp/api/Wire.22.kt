package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {
    // Serializable offer record whose raw state string is exposed as a parsed ManualState.
    @Serializable
    data class ManualOffer(
        val id: String,
        @SerialName("state") val rawState: String,
        @SerialName("source_url") val sourceUrl: String,
        val title: String? = null,
        @SerialName("source_host") val sourceHost: String? = null,
    ) {
        /**
         * Parsed again on each read and never stored, so serialization only carries the raw state
         * string.
         */
        val state: ManualState get() = ManualState.parse(rawState)
    }
}
