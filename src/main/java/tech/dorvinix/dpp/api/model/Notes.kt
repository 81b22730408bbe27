/*
 * Serializable container carrying a list of Note entries alongside a list of NotePhotoOption
 * entries.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Notes(
    val items: List<Note>,
    val photos: List<NotePhotoOption>,
)
