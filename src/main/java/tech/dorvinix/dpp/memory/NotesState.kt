package tech.dorvinix.dpp.memory

/** Transient state of the notes screen. */
data class NotesState(
    val deleting: String? = null,
    val notice: String? = null,
)
