package tech.dorvinix.dpp.memory

/** Field ids of the resolve form. */
object ResolveField {
    /**
     * Each id names exactly one input of the resolve form, so values must stay distinct.
     */
    const val RESOLUTION = "incident_resolution"
    const val CAUSE_TEXT = "incident_cause_text"
    const val CAUSE_STATUS = "incident_cause_status"
}
