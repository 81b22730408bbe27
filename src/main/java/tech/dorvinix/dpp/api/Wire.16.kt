package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serializable data shapes of the API.
internal object Wire {
    /**
     * parked and propertyTitle may be absent from the JSON; the other three fields are required.
     */
    @Serializable data class Drafts(
        val items: List<Draft>,
        val capped: Boolean,
        @SerialName("improve_count") val improveCount: Int,
        val parked: Int = 0,
        @SerialName("property_title") val propertyTitle: String? = null,
    )

}
