package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the wire shapes. Fields with defaults may be missing from the input, and AskSource.origin
 * is parsed again on every read.
 */
@Serializable
internal object Wire {

    /** One cited source. */
    @Serializable
    data class AskSource(
        val kind: String,
        val title: String,
        @SerialName("origin") val rawOrigin: String? = null,
        val n: Int? = null,
        @SerialName("kind_title") val kindTitle: String = "",
        val host: String = "",
    ) {
        /** The parsed origin, or null when none was sent. */
        val origin: DocOrigin? get() = rawOrigin?.let(DocOrigin::parse)
    }
}
