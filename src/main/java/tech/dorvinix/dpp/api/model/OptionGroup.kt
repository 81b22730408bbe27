/*
 * Serializable group of Option entries under one shared label, kept in list order.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class OptionGroup(
    val label: String,
    val options: List<Option>,
)
