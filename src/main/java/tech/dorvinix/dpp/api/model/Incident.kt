/*
 * Holds one serializable incident record, where id, title and occurrence date are required and the
 * rest are optional details that default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID id needs a contextual serializer registered; shareLabel is serialized under the name
 * share_label.
 */
@Serializable
data class Incident(
    @Contextual val id: UUID,
    val title: String,
    val occurred: PartialDate,
    val description: String? = null,
    val asset: AssetRef? = null,
    val location: PlaceRef? = null,
    val outcome: IncidentOutcome? = null,
    @SerialName("share_label") val shareLabel: String? = null,
)
