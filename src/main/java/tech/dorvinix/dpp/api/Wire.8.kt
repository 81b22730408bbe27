package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.ScheduleOffer

class Wire {

    // Serializable asset record; only id, title and status are required.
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
        @Contextual val warrantyUntil: OffsetDateTime? = null,
        val coverMediaId: String? = null,
        val thumbUrl: String? = null,
        val webUrl: String? = null,
        val manualOffer: ManualOffer? = null,
        val scheduleOffer: ScheduleOffer? = null,
        val merged: List<MergedRef>? = null,
    )
}
