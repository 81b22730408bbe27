package tech.dorvinix.dpp.asset

/** State of a new-place draft: its title, an optional error and a busy flag. */
data class PlaceDraft(
    val title: String = "",
    val error: String? = null,
    val busy: Boolean = false,
)
