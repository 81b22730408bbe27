/*
 * Carries asset form fields as strings for kotlinx.serialization, using snake_case JSON keys where
 * annotated.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the cover media id is optional, and it defaults to null when absent.
 */
@Serializable
data class AssetFormValues(
    val kind: String,
    val title: String,
    val manufacturer: String,
    val model: String,
    val serial: String,
    val installed: String,
    @SerialName("warranty_until") val warrantyUntil: String,
    @SerialName("location_id") val locationId: String,
    @SerialName("cover_media_id") val coverMediaId: String? = null,
)
