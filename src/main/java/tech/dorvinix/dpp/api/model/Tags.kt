/*
 * Wraps tags in an object whose single items field holds the list.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Tags(
    val items: List<Tag>
)
