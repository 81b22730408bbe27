package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.api.model.NotePhotoOption
import tech.dorvinix.dpp.ui.kit.PickerItem

/** The pickers a new note can draw from, fetched when the form opens. */
data class NoteOptions(
    val places: List<PickerItem>,
    val assets: List<PickerItem>,
    val photos: List<NotePhotoOption>,
)
