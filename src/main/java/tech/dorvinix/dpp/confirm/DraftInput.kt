/*
 * Holds the user's edits for one draft; each field has a default, so no argument is required.
 */
package tech.dorvinix.dpp.confirm

data class DraftInput(
    val values: Map<String, String> = emptyMap(),
    val locationId: String = "",
    val tags: Set<String> = emptySet(),
    val newTag: String = "",
    val merge: Boolean = false,
    val link: Boolean = false,
    val recordWork: Boolean = false,
)
