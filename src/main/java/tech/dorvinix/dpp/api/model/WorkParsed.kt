package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires all three keys, including JSON key values.
 */
@Serializable
data class WorkParsed(
    @SerialName("values")
    val values: WorkValues,
    val fields: List<DraftField>,
    val draft: WorkValues,
)
