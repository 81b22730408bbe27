/*
 * Serializable record for one schedule row, with its title, check state, due text, notes and an
 * optional interval and page.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * needsInterval reads the key needs_interval, and interval and page become null when their keys
 * are absent.
 */
@Serializable
data class ModelScheduleRow(
    val index: Int,
    val title: String,
    val checked: Boolean,
    val due: String,
    @SerialName("needs_interval") val needsInterval: Boolean,
    val notes: List<String>,
    val interval: String? = null,
    val page: Int? = null,
)
