/*
 * Serializable schedule row; interval may be left out of the input and then decodes as null.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleApplyRow(
    val index: Int,
    val title: String,
    val due: String,
    val interval: String? = null,
)
