package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Wire {
    // Digest entry as sent on the wire; kind and tone are parsed from their raw strings.
    @Serializable
    data class DigestEntry(
        @SerialName("kind") val rawKind: String,
        val title: String,
        @SerialName("tone") val rawTone: String,
        @SerialName("web_url") val webUrl: String,
        val meta: String? = null,
    ) {
        /**
         * No backing field, so this re-parses on every read and stays out of the serialized form.
         */
        val kind: DigestKind get() = DigestKind.parse(rawKind)
        val tone: DigestTone get() = DigestTone.parse(rawTone)
    }

}
