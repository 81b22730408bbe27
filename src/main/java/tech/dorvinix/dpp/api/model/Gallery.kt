/*
 * Serializable gallery result: items, a total count, and an optional retry delay in milliseconds.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Gallery(
    val items: List<GalleryItem>,
    val total: Int,
    @SerialName("retry_after_ms")
    val retryAfterMs: Long? = null
)
