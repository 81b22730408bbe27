/*
 * Holds a merge request body whose target UUID is serialized under the key target_id by a
 * contextual serializer.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MergeRequest(
    @SerialName("target_id") @Contextual val targetId: UUID,
    val origin: Origin? = null,
) {
    /**
     * An absent origin decodes as null, and each constant is written as its SerialName string.
     */
    @Serializable
    enum class Origin(val value: String) {
        @SerialName("candidate")
        candidate("candidate"),

        @SerialName("list")
        list("list"),
    }
}
