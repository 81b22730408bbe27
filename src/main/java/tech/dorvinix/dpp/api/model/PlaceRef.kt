/*
 * Serializable reference pairing a place's UUID with its title; the UUID is serialized by a
 * contextual serializer from the serializers module.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PlaceRef(
    @Contextual val id: UUID,
    val title: String
)
