package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option

object Wire {
    /**
     * Wire keys stay snake_case through SerialName, so renaming these properties leaves the JSON
     * unchanged.
     */
    @Serializable
    data class Incidents(
        val items: List<Incident>,
        @SerialName("cause_options") val causeOptions: List<Option>,
        @SerialName("text_enabled") val textEnabled: Boolean,
    )

    @Serializable
    data class IncidentShareOffer(
        val text: String,
        val label: String,
    )
}
