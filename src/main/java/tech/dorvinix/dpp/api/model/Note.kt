/*
 * Holds a serializable note with a required UUID id and title; body, asset, location and photo are
 * optional and default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Note(
    @Contextual val id: UUID,
    val title: String,
    val body: String? = null,
    val asset: AssetRef? = null,
    val location: PlaceRef? = null,
    val photo: NotePhoto? = null,
)
