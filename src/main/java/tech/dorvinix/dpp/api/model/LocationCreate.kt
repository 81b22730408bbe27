/*
 * Serializable payload with a title plus optional parent_id and client_event_id UUIDs, which both
 * default to null and may be omitted when decoding.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationCreate(
    val title: String,
    @SerialName("parent_id") @Contextual val parentId: UUID? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
