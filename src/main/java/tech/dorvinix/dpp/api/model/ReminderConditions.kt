/*
 * Serializable holder pairing a list of Option values with an optional residents string.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ReminderConditions(
    val options: List<Option>,
    val residents: String? = null,
)
