/*
 * Serializable model pairing reminder and expected interval and due strings with a today string
 * and done values.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key present.
 */
@Serializable
data class ReminderForm(
    @SerialName("reminder_interval") val reminderInterval: String,
    @SerialName("reminder_due") val reminderDue: String,
    @SerialName("expected_interval") val expectedInterval: String,
    @SerialName("expected_due") val expectedDue: String,
    val today: String,
    val done: WorkValues,
)
