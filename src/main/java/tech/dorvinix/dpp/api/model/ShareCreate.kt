/*
 * Serializable share payload with snake_case JSON keys, where only the question and the
 * replacement UUID are optional and default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding the UUID needs a contextual serializer registered in the Json serializers module.
 */
@Serializable
data class ShareCreate(
    @SerialName("share_blocks") val shareBlocks: List<String>,
    @SerialName("share_ttl") val shareTtl: Int,
    @SerialName("share_question") val shareQuestion: String? = null,
    @SerialName("share_replace") val shareReplace: @Contextual UUID? = null
)
