/*
 * Holds account fields decoded from JSON with snake_case keys; speech_enabled may be absent and
 * then decodes as null.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val email: String,
    @SerialName("reminder_emails") val reminderEmails: Boolean,
    @SerialName("reminder_emails_note") val reminderEmailsNote: String,
    @SerialName("speech_enabled") val speechEnabled: Boolean? = null,
)
