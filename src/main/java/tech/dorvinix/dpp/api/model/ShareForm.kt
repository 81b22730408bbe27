package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The share form. [blocks] are the selectable blocks, [ttlOptions] the
 * available retention choices and [ttlDays] the preselected retention.
 * [last] is the previously issued share, or null.
 */
@Serializable
data class ShareForm(
    val blocks: List<ShareBlockChoice>,
    @SerialName("ttl_options")
    val ttlOptions: List<Option>,
    @SerialName("ttl_days")
    val ttlDays: Int,
    val last: Share? = null,
)
