/*
 * Holds one merge target: a UUID id that needs a contextual serializer, a title and an optional
 * match kind.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MergeTarget(
    @Contextual val id: UUID,
    val title: String,
    val match: Match? = null,
) {
    /**
     * An absent match decodes as null.
     */
    @Serializable
    enum class Match(val value: String) {
        @SerialName("serial")
        serial("serial"),

        @SerialName("similar")
        similar("similar"),
    }
}
