/*
 * Serializable model holding an optional UUID under client_event_id, which decodes as null when
 * the key is absent.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID needs a contextual serializer registered in the serializers module.
 */
@Serializable
data class ReminderDefaultsApply(
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
