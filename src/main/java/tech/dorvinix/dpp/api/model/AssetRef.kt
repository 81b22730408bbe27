/*
 * Pairs an asset's UUID id with its title; the format must register a contextual UUID serializer,
 * or the id can't be encoded.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class AssetRef(
    @Contextual val id: UUID,
    val title: String,
)
