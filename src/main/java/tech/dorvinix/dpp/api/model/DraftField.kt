/*
 * Holds one serializable draft field, whose Band is written to JSON by its lowercase name.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// `quote` and `note` are optional and left out of the output when null.
@Serializable
data class DraftField(
    val key: String,
    val label: String,
    val value: String,
    val band: Band,
    val quote: String? = null,
    val note: String? = null,
) {
    /**
     * Each SerialName equals the constant's value string, so the JSON form and value stay in step.
     */
    @Serializable
    enum class Band(val value: String) {
        @SerialName(value = "prefill") prefill("prefill"),
        @SerialName(value = "highlight") highlight("highlight"),
        @SerialName(value = "empty") empty("empty"),
    }
}
