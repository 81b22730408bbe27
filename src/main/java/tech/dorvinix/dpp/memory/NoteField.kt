package tech.dorvinix.dpp.memory

/** Field names of the note form. */
object NoteField {
    /**
     * Each name starts with note_, as resolve form names start with incident_.
     */
    const val TITLE = "note_title"
    const val BODY = "note_body"
    const val LOCATION = "note_location"
    const val ASSET = "note_asset"
    const val PHOTO = "note_photo"
    /** The source turn field. */
    const val SOURCE_TURN = "note_source_turn"
}
