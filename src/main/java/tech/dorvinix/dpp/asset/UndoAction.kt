package tech.dorvinix.dpp.asset

/** State of an undo action: an optional busy message and an optional failure message. */
data class UndoAction(
    val busy: String? = null,
    val failure: String? = null,
)
