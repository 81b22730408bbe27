/*
 * Serializable draft-work form holding its fields, kind options and a record flag, with two
 * properties read from snake_case JSON keys.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DraftWork(
    val fields: List<DraftField>,
    @SerialName("kind_options") val kindOptions: List<Option>,
    @SerialName("record_work") val recordWork: Boolean,
)
