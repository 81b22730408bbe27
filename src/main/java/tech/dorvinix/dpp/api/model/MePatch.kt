package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Partial update body; a field left `null` is only written when the format encodes defaults. */
@Serializable
data class MePatch(
    @SerialName("reminder_emails") val reminderEmails: Boolean? = null,
)
