/*
 * Serializable payload pairing document items with type options and grouped link options.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input JSON without a link key still decodes, because link defaults to null.
 */
@Serializable
data class Documents(
    val items: List<Document>,
    @SerialName("type_options")
    val typeOptions: List<Option>,
    @SerialName("link_options")
    val linkOptions: List<OptionGroup>,
    val link: String? = null
)
