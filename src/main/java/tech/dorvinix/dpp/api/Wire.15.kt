package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option

object Wire {
    /**
     * Quote and note default to null, so JSON omitting them still decodes.
     */
    @Serializable
    data class DraftField(
        val key: String,
        val label: String,
        val value: String,
        @SerialName("band") val rawBand: String,
        val quote: String? = null,
        val note: String? = null,
    ) {
        /**
         * Getter without a backing field, so it is parsed on every read and is never serialized.
         */
        val band: FieldBand get() = FieldBand.parse(rawBand)
    }

    @Serializable
    data class DraftWork(
        val fields: List<DraftField>,
        @SerialName("kind_options") val kindOptions: List<Option>,
        @SerialName("record_work") val recordWork: Boolean,
    )

}
