/*
 * Models the payload for creating a work entry, with snake_case JSON keys, where only workKind and
 * performed are required and every other field defaults to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkCreate(
    @SerialName("work_kind") val workKind: String,
    val performed: String,
    @SerialName("work_asset") val workAsset: String? = null,
    val contractor: String? = null,
    val cost: String? = null,
    val description: String? = null,
    @SerialName("reminder_id") @Contextual val reminderId: UUID? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
    val draft: WorkValues? = null,
)
