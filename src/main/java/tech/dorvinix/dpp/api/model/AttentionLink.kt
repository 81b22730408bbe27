/*
 * Holds a serializable link record made of label texts plus optional incident and asset
 * references.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding or encoding incidentId needs a contextual UUID serializer registered in the Json
 * module.
 */
@Serializable
data class AttentionLink(
    val eyebrow: String,
    val title: String,
    val meta: List<String>,
    @SerialName("incident_id") @Contextual val incidentId: UUID? = null,
    val asset: AssetRef? = null,
)
