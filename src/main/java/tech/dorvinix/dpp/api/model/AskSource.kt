/*
 * Maps a JSON source record to a serializable model; only kind and title are required, and missing
 * optional keys decode as null.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskSource(
    @SerialName("kind") val kind: String,
    @SerialName("title") val title: String,
    @SerialName("kind_title") val kindTitle: String? = null,
    @SerialName("origin") val origin: Origin? = null,
    @SerialName("host") val host: String? = null,
    @SerialName("n") val n: Int? = null,
) {
    /**
     * The SerialName annotations, not the value property, set each constant's JSON string; here
     * both agree.
     */
    @Serializable
    enum class Origin(val value: String) { @SerialName("uploaded") uploaded("uploaded"), @SerialName("found") found("found") }
}
