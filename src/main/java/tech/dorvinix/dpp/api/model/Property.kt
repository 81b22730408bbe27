/*
 * Serializable property record whose snake_case JSON keys map onto camelCase fields.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Property(
    @Contextual val id: UUID,
    val title: String,
    val kind: String,
    val role: String,
    @SerialName("role_title") val roleTitle: String,
    val address: String? = null,
    @SerialName("built_year") val builtYear: Int? = null,
)
