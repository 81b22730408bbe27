/*
 * Serializable id, title and optional label, which defaults to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class SearchCarrier(
    @Contextual val id: UUID,
    val title: String,
    val label: String? = null,
)
