package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.ScheduleOffer

object Wire {

    /**
     * The level stays a raw string and is parsed on every read of level. The JSON key "class" maps
     * to warningClass because class is a Kotlin keyword. Omitted optional keys decode to null.
     */
    @Serializable
    data class AskWarning(
        @SerialName("level") val rawLevel: String,
        val text: String,
        @SerialName("class") val warningClass: String? = null,
        val actions: List<String>? = null,
        val phone: String? = null,
    ) {
        // Typed view of the raw level string
        val level: WarningLevel get() = WarningLevel.parse(rawLevel)
    }

    /**
     * Only id, title and status must be present. warrantyUntil needs an OffsetDateTime contextual
     * serializer registered in the Json module, or encoding and decoding fail.
     */
    @Serializable
    data class Asset(
        val id: String,
        val title: String,
        val status: String,
        val kind: String? = null,
        val kindTitle: String? = null,
        val place: String? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val serial: String? = null,
        val installed: PartialDate? = null,
        val warrantyUntil: @Contextual OffsetDateTime? = null,
        val coverMediaId: String? = null,
        val thumbUrl: String? = null,
        val webUrl: String? = null,
        val manualOffer: ManualOffer? = null,
        val scheduleOffer: ScheduleOffer? = null,
        val merged: List<MergedRef>? = null,
    )

}
