/*
 * Serializable model of a draft: its fields, type options, item strings, and an optional link and
 * work.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key for typeOptions is "type_options". Link and work default to null, so input may omit
 * them.
 */
@Serializable
data class DraftDocument(
    val fields: List<DraftField>,
    @SerialName("type_options") val typeOptions: List<Option>,
    val items: List<String>,
    val link: DraftLink? = null,
    val work: DraftWork? = null
)
