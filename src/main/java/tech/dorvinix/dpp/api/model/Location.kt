/*
 * Serializable location with a depth and an optional parent_id; both UUID fields need a
 * contextually registered serializer.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * parentId defaults to null, so input without parent_id still decodes.
 */
@Serializable
data class Location(
    @Contextual val id: UUID,
    val title: String,
    val depth: Int,
    @SerialName("parent_id") @Contextual val parentId: UUID? = null,
)
