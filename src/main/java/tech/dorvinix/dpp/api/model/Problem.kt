/*
 * Holds a problem record for a property: four status flags, its materials, and optional asset,
 * retry delay, summary and incident fields.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contextual UUIDs need a UUID serializer registered in the format's module, and the fields that
 * default to null may be missing from the input.
 */
@Serializable
data class Problem(
    @Contextual val id: UUID,
    @SerialName("property_id") @Contextual val propertyId: UUID,
    val pending: Boolean,
    val full: Boolean,
    val closed: Boolean,
    val retry: Boolean,
    val materials: List<ProblemMaterial>,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
    @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    val summary: ProblemSummary? = null,
    @SerialName("incident_id") @Contextual val incidentId: UUID? = null,
)
