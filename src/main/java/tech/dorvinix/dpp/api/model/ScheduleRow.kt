/*
 * Holds one serializable schedule row in which the JSON keys needs_interval and interval_months
 * map to camelCase properties, and interval_months and page decode to null when absent.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRow(
    val index: Int,
    val title: String,
    val checked: Boolean,
    val due: String,
    @SerialName("needs_interval") val needsInterval: Boolean,
    val notes: List<String>,
    @SerialName("interval_months") val intervalMonths: Int? = null,
    val page: Int? = null,
)
