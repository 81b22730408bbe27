package tech.dorvinix.dpp.places

/**
 * One place in a flattened, indented tree, at the given [depth].
 */
data class PlaceRow(
    val id: String,
    val title: String,
    val depth: Int,
    val nestable: Boolean,
)
