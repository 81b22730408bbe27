/*
 * Holds one work entry for serialization: UUID id, kind title, partial performed date, and
 * optional details.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contextual id needs a UUID serializer registered at runtime; missing optional keys decode as
 * null.
 */
@Serializable
data class SearchWork(
    @Contextual val id: UUID,
    @SerialName("kind_title") val kindTitle: String,
    val performed: PartialDate,
    val contractor: String? = null,
    val description: String? = null,
    val carrier: SearchCarrier? = null,
)
