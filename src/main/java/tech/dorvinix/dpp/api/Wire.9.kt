package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.ScheduleOffer

/** Wire DTOs. */
object Wire {

    /**
     * Only id, title and status must be present; other absent keys decode to null. Decoding fails
     * at runtime unless the Json's serializers module registers an OffsetDateTime serializer for
     * warrantyUntil. merged nests further Assets.
     */
    @Serializable
    data class Asset(
        val id: String,
        val title: String,
        val status: String,
        val kind: String? = null,
        @SerialName("kind_title") val kindTitle: String? = null,
        val place: String? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val serial: String? = null,
        val installed: PartialDate? = null,
        @SerialName("warranty_until") val warrantyUntil: @Contextual OffsetDateTime? = null,
        @SerialName("cover_media_id") val coverMediaId: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
        @SerialName("web_url") val webUrl: String? = null,
        @SerialName("manual_offer") val manualOffer: ManualOffer? = null,
        @SerialName("schedule_offer") val scheduleOffer: ScheduleOffer? = null,
        val merged: List<Asset>? = null,
    )

}
