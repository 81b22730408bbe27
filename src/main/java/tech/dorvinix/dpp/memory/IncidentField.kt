/*
 * Holds the string keys that name the incident form's fields, one constant for each property of
 * IncidentFields.
 */
package tech.dorvinix.dpp.memory

/** Form-field keys for the incident form. */
object IncidentField {
    const val TEXT = "incident_text"
    const val TITLE = "incident_title"
    const val OCCURRED = "incident_occurred"
    const val LOCATION = "incident_location"
    const val ASSET = "incident_asset"
    const val DESCRIPTION = "incident_description"
}
