package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires all three keys; JSON key values fills propertyValues.
 */
@Serializable
data class WorkParsed(
    @SerialName("values")
    val propertyValues: WorkValues,
    val fields: List<DraftField>,
    val draft: WorkValues,
)
