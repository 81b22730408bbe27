/*
 * A kotlinx.serialization model of an asset record whose @SerialName annotations map snake_case
 * JSON keys to Kotlin properties. The UUID and OffsetDateTime fields are @Contextual, so the Json
 * instance needs a serializers module that registers those types.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title, status and webUrl lack defaults, so input without them fails to decode; any
 * other missing key decodes as null.
 */
@Serializable
data class Asset(
    @Contextual val id: UUID,
    val title: String,
    val status: String,
    @SerialName("web_url") val webUrl: String,
    val kind: String? = null,
    @SerialName("kind_title") val kindTitle: String? = null,
    val place: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val serial: String? = null,
    val installed: PartialDate? = null,
    @SerialName("warranty_until") @Contextual val warrantyUntil: OffsetDateTime? = null,
    @SerialName("cover_media_id") @Contextual val coverMediaId: UUID? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("manual_offer") val manualOffer: ManualOffer? = null,
    @SerialName("schedule_offer") val scheduleOffer: ScheduleOffer? = null,
    val merged: List<MergedRef>? = null,
)
