/*
 * Serializes a reminder reschedule body under snake_case JSON keys; both due strings are required,
 * while the intervals and the event id default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The contextual UUID field needs a UUID serializer registered in the serializers module.
 */
@Serializable
data class ReminderReschedule(
    @SerialName("reminder_due")
    val reminderDue: String,
    @SerialName("expected_due")
    val expectedDue: String,
    @SerialName("reminder_interval")
    val reminderInterval: String? = null,
    @SerialName("expected_interval")
    val expectedInterval: String? = null,
    @SerialName("client_event_id")
    @Contextual
    val clientEventId: UUID? = null,
)
