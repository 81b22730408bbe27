/*
 * Serializable pair of required text and label strings, keyed by property name.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class IncidentShareOffer(
    val text: String,
    val label: String,
)
