package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/** A created share together with its URL. */
@Serializable
data class ShareCreated(
    val share: Share,
    val url: String,
)
