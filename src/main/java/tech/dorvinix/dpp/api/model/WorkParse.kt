/*
 * Holds a parsed work record for kotlinx.serialization: the text is required, the rest are
 * optional strings, and snake_case JSON keys map to the properties.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except workText defaults to null, so JSON missing those keys still decodes; the
 * contextual UUID needs a serializer registered in the Json module.
 */
@Serializable
data class WorkParse(
    @SerialName("work_text") val workText: String,
    @SerialName("work_kind") val workKind: String? = null,
    val performed: String? = null,
    @SerialName("work_asset") val workAsset: String? = null,
    val contractor: String? = null,
    val cost: String? = null,
    val description: String? = null,
    @SerialName("reminder_id")
    @Contextual
    val reminderId: UUID? = null
)
