/*
 * Holds the state of a form that resolves one incident: the entered resolution and cause, error
 * messages keyed by string, an optional notice, and flags for saving and picking.
 */
package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.api.model.IncidentOutcome

data class ResolveForm(
    val incidentId: String,
    val title: String,
    val prior: IncidentOutcome?,
    val resolution: String,
    val causeStatus: String,
    val causeText: String,
    val key: Keyed<List<String>>? = null,
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val picking: Boolean = false,
)
