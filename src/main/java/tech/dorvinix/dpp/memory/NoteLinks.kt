package tech.dorvinix.dpp.memory

/** What tapping a note's links does. */
internal class NoteLinks(
    val showAsset: Boolean,
    val asset: (String) -> Unit,
    val place: (String) -> Unit,
)
