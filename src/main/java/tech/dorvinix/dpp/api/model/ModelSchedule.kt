/*
 * Holds one schedule payload tied to an offer and an asset, serialized with kotlinx.serialization
 * under snake_case keys for multiword fields.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelSchedule(
    @SerialName("offer_id")
    @Contextual
    val offerId: UUID,
    @SerialName("asset_id")
    @Contextual
    val assetId: UUID,
    val heading: String,
    val lead: String,
    @SerialName("manual_applied")
    val manualApplied: Boolean,
    val rows: List<ModelScheduleRow>,
    val live: List<String>,
    val today: String,
    @SerialName("interval_options")
    val intervalOptions: List<Option>,
    val source: String? = null,
)
