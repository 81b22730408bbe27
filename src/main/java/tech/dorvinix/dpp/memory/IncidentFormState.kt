/*
 * Bundles the incident screen's field values, per-key errors and hints, notice text and progress
 * flags into one value.
 */
package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.api.Wire

/** Everything the incident screen renders, held in one state object. */
data class IncidentFormState(
    val fields: IncidentFields = IncidentFields(),
    val errors: Map<String, String> = emptyMap(),
    val hints: Map<String, Wire.DraftField> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val parsing: Boolean = false,
    val picking: IncidentPicker? = null,
    val recorded: IncidentRecordedNotice? = null,
) {
    /**
     * True while saving or parsing, and also whenever a recorded notice is set, even once both
     * flags are false.
     */
    val busy: Boolean get() = saving || parsing || recorded != null
}
