/*
 * Holds one work record's string values, decoded by kotlinx serialization, and serves as both the
 * values and draft of WorkParsed.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when any key other than reminder_id is missing, while reminder_id may be absent
 * or JSON null and then becomes null.
 */
@Serializable
data class WorkValues(
    @SerialName("work_kind")
    val workKind: String,
    val performed: String,
    @SerialName("work_asset")
    val workAsset: String,
    val contractor: String,
    val cost: String,
    val description: String,
    @SerialName("reminder_id")
    val reminderId: String? = null,
)
