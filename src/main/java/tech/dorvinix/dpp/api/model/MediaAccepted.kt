/*
 * Reply for accepted media; decoding the UUID id needs a contextual serializer registered.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class MediaAccepted(
    @Contextual val id: UUID,
    val duplicate: Boolean,
)
