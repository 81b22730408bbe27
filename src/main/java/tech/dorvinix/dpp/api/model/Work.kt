/*
 * Serializable record of one piece of work, dated by a PartialDate, with optional fields that
 * default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Work(
    @Contextual val id: UUID,
    val kind: String,
    @SerialName("kind_title") val kindTitle: String,
    val performed: PartialDate,
    val contractor: String? = null,
    val cost: String? = null,
    val description: String? = null,
    val asset: AssetRef? = null,
)
