/*
 * Serializable entry with a required id, title and version, plus three optional fields.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImproveItem(
    @Contextual
    val id: UUID,
    val title: String,
    val version: String,
    val kind: String? = null,
    @SerialName("kind_title")
    val kindTitle: String? = null,
    @SerialName("thumb_url")
    val thumbUrl: String? = null,
)
