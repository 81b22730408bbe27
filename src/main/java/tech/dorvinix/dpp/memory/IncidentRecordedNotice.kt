/*
 * Immutable value pairing an incident id with its text and an optional offer that defaults to
 * null.
 */
package tech.dorvinix.dpp.memory

data class IncidentRecordedNotice(
    val incidentId: String,
    val text: String,
    val offer: String? = null,
)
