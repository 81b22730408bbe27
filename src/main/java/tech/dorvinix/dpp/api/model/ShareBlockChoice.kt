/*
 * Serializable record of one block choice, pairing string fields with empty and checked flags.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareBlockChoice(
    val value: String,
    val label: String,
    val meta: String,
    val empty: Boolean,
    val checked: Boolean
)
