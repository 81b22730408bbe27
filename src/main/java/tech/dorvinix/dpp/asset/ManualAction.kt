package tech.dorvinix.dpp.asset

/** The state of a manual action: whether it is [busy] and its [failure] message, if any. */
data class ManualAction(
    val busy: Boolean = false,
    val failure: String? = null,
)
