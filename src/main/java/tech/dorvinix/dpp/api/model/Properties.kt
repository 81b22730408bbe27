/*
 * Serializable payload holding Property records plus the option list under the JSON key
 * kind_options.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Properties(
    val items: List<Property>,
    @SerialName("kind_options") val kindOptions: List<Option>,
)
