/*
 * Serializable record of a document file's metadata.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id needs a contextual UUID serializer; a missing thumb_url decodes as null.
 */
@Serializable
data class DocumentFile(
    @Contextual val id: UUID,
    val mime: String,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
