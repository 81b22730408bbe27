/*
 * Holds a serializable result record with a title, merge flag, message, default names and optional
 * asset and document UUIDs.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID fields need a contextual serializer and use snake_case JSON keys; if absent from input,
 * they decode to null.
 */
@Serializable
data class Settled(
    val title: String,
    val merged: Boolean,
    val message: String,
    val defaults: List<String>,
    @SerialName("asset_id") @Contextual
    val assetId: UUID? = null,
    @SerialName("document_id") @Contextual
    val documentId: UUID? = null,
)
