/*
 * Serializable pair of strings: a value and its label.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Option(
    val value: String,
    val label: String,
)
