/*
 * Immutable value holding an optional picked string, picking and busy flags, and failure text,
 * each defaulting to null or false.
 */
package tech.dorvinix.dpp.asset

data class MergeAction(
    val picked: String? = null,
    val picking: Boolean = false,
    val busy: Boolean = false,
    val failure: String? = null,
)
