package tech.dorvinix.dpp.memory

/** The create-a-note fields. */
data class NoteFields(
    val title: String = "",
    val body: String = "",
    /** The selected location's id. */
    val locationId: String = "",
    val assetId: String = "",
    /** The attached photo's id. */
    val photoId: String = "",
)
