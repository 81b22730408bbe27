package tech.dorvinix.dpp.places

/** The location currently being created ([parentId] is its parent) or renamed ([renaming] is its
 * id), if any. */
data class PlaceEditor(
    val parentId: String? = null,
    val parentTitle: String? = null,
    val renaming: String? = null,
    val title: String = "",
    val error: String? = null,
    val busy: Boolean = false,
)
