/*
 * Photo entry with an id, an upload time and an optional thumbnail link.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UUID and OffsetDateTime need contextual serializers, and uploaded_at is required.
 */
@Serializable
data class NotePhotoOption(
    @Contextual val id: UUID,
    @Contextual @SerialName("uploaded_at") val uploadedAt: OffsetDateTime,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
