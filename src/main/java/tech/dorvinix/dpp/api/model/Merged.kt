/*
 * Serializable pairing of a target Asset with a source UUID, whose serialized key is source_id.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Merged(
    val target: Asset,
    @SerialName("source_id")
    @Contextual
    val sourceId: UUID,
)
