package tech.dorvinix.dpp.home

/**
 * What the operator is acting on from the attention card, and the notice left after it.
 */
data class AttentionState(
    val acting: String? = null,
    val notice: String? = null,
)
