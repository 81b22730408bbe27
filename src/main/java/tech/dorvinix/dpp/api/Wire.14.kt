package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.DraftLink
import tech.dorvinix.dpp.api.model.Option

object Wire {
    /**
     * JSON key is type_options; link and work may be absent and decode as null.
     */
    @Serializable
    data class DraftDocument(
        val fields: List<DraftField>,
        @SerialName("type_options") val typeOptions: List<Option>,
        val items: List<String>,
        val link: DraftLink? = null,
        val work: DraftWork? = null,
    )

}
