package tech.dorvinix.dpp.asset

/** State of an undo action: the id being undone while busy, and an optional failure message. */
data class UndoAction(
    val busy: String? = null,
    val failure: String? = null,
)
