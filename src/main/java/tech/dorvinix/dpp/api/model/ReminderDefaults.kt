/*
 * Serializable model carrying one required integer, count.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ReminderDefaults(
    val count: Int,
)
