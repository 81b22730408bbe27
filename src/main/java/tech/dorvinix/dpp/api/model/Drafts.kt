/*
 * Serializable list of drafts with a capped flag and two counts; when property_title is absent
 * from the JSON, propertyTitle decodes to its null default.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Drafts(
    val items: List<Draft>,
    val capped: Boolean,
    @SerialName("improve_count") val improveCount: Int,
    val parked: Int,
    @SerialName("property_title") val propertyTitle: String? = null,
)
