package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.WorkValues

object Wire {
    /**
     * No SerialName here, so renaming a property renames its JSON key.
     */
    @Serializable
    data class WorkParsed(
        val values: WorkValues,
        val fields: List<DraftField>,
        val draft: WorkValues,
    )

    /**
     * JSON keys stay snake_case through SerialName, so renaming these properties keeps the wire
     * format.
     */
    @Serializable
    data class Works(
        val items: List<Work>,
        @SerialName("kind_options") val kindOptions: List<Option>,
        @SerialName("text_enabled") val textEnabled: Boolean,
    )

}
