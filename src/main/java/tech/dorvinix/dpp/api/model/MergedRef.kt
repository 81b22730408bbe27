/*
 * Serializable id-and-title pair; its UUID relies on a contextual serializer registered with the
 * format.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class MergedRef(
    @Contextual
    val id: UUID,
    val title: String,
)
