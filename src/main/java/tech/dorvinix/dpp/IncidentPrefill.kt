package tech.dorvinix.dpp

/**
 * The incident values handed into the incident-entry form, tied to the thread it was opened from.
 */
data class IncidentPrefill(
    val threadId: String,
    val title: String,
    val description: String = "",
    val locationId: String = "",
    val assetId: String = "",
)
