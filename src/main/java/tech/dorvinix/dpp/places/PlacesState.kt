package tech.dorvinix.dpp.places

/** The one open editor, if any, plus a one-off notice and what is being deleted. */
data class PlacesState(
    val editor: PlaceEditor? = null,
    val notice: String? = null,
    val deleting: String? = null,
)
