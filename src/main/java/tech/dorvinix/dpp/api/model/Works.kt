/*
 * Carries decoded work items with their kind options and a text flag, read from snake_case JSON
 * keys.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Works(
    val items: List<Work>,
    @SerialName("kind_options") val kindOptions: List<Option>,
    @SerialName("text_enabled") val textEnabled: Boolean,
)
