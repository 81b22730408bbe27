/*
 * Serializable list of Location items plus a depth value read from the JSON key max_depth.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Locations(
    val items: List<Location>,
    @SerialName(value = "max_depth")
    val maxDepth: Int,
) {
    companion object
}
