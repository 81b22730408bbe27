/*
 * Serializable candidate record holding a required title plus optional asset and location UUIDs,
 * written under snake_case keys.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUIDs need a contextual serializer registered in the serializers module; missing ids decode
 * as null.
 */
@Serializable
data class ProblemCandidate(
    val title: String,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
    @SerialName("location_id") @Contextual val locationId: UUID? = null,
)
