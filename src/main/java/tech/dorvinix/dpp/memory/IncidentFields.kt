package tech.dorvinix.dpp.memory

/** The in-progress incident description being built in the form. */
data class IncidentFields(
    val text: String = "",
    val title: String = "",
    val occurred: String = "",
    val locationId: String = "",
    val assetId: String = "",
    val description: String = "",
)
