package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Warning with a severity level and text, optionally carrying a class,
 * suggested actions and a phone number.
 */
@Serializable
public data class AskWarning(
    val level: Level,
    val text: String,
    @SerialName("class") val warningClass: String? = null,
    val actions: List<String>? = null,
    val phone: String? = null
) {
    /**
     * Serialized by entry name, not by value, so renaming an entry changes the wire format.
     */
    @Serializable
    public enum class Level(public val value: String) {
        caution("caution"),
        danger("danger")
    }
}
