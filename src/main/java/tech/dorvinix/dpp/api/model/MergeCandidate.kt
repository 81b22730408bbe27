/*
 * Serializable merge candidate; its UUID id needs a contextual serializer registered with the
 * format.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class MergeCandidate(
    @Contextual
    val id: UUID,
    val title: String,
    val place: String? = null
)
