/*
 * Serializable typed reference to a document; the UUID needs a contextual serializer, and title
 * defaults to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class DocumentLink(val type: String, @Contextual val id: UUID, val title: String? = null)
