/*
 * Immutable state whose three nullable fields all default to null, so IncidentsState() sets none
 * of them.
 */
package tech.dorvinix.dpp.memory

data class IncidentsState(
    val deleting: String? = null,
    val notice: String? = null,
    val resolving: ResolveForm? = null,
)
