/*
 * Serializable photo reference made of an id plus an optional thumbnail link.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID's serializer must come from the Json module.
 */
@Serializable
data class NotePhoto(
    @Contextual val id: UUID,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
