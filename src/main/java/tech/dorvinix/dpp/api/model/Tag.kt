/*
 * Serializable tag record whose UUID id needs a contextual serializer registered in the format's
 * serializers module.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    @Contextual val id: UUID,
    val title: String,
    val custom: Boolean
)
