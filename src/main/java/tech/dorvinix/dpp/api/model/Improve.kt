/*
 * Serializable payload pairing a list of ImproveItem entries with the has_locations flag.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Improve(
    val items: List<ImproveItem>,
    @SerialName("has_locations") val hasLocations: Boolean,
)
