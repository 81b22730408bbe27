/*
 * Holds the works form's field values, per-field errors, draft hints and an optional picker, with
 * save and parse flags.
 */
package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.api.Wire

data class WorkFormState(
    val fields: WorkFields = WorkFields(),
    val errors: Map<String, String> = emptyMap(),
    // Draft fields keyed by form field name.
    val hints: Map<String, Wire.DraftField> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val parsing: Boolean = false,
    val picking: WorkPicker? = null,
) {
    /**
     * True while either a save or a parse is running.
     */
    val busy: Boolean get() = saving || parsing
}
