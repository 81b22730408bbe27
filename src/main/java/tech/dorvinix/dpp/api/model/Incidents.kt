/*
 * Bundles items with cause options and a text_enabled flag; with no defaults, decoding needs every
 * key.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Incidents(
    val items: List<Incident>,
    @SerialName("cause_options")
    val causeOptions: List<Option>,
    @SerialName("text_enabled")
    val textEnabled: Boolean
)
