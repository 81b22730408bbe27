/*
 * Serializable note payload with snake_case JSON keys: title and body are required, while asset,
 * origin and source turn default to null when absent.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskSave(
    @SerialName("note_title") val noteTitle: String,
    @SerialName("note_body") val noteBody: String,
    @SerialName("note_asset") val noteAsset: String? = null,
    @SerialName("note_origin") val noteOrigin: String? = null,
    @SerialName("note_source_turn") val noteSourceTurn: Long? = null,
)
