/*
 * Holds a serializable offer with a UUID id, a row count and an optional title; the Json instance
 * must have a contextual serializer for UUID registered.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleOffer(
    @Contextual val id: UUID,
    val rows: Int,
    val title: String? = null,
)
