package tech.dorvinix.dpp.api

import kotlinx.serialization.Serializable

/**
 * Latest app release as returned by the API. `sha256`, `size` and
 * `publishedAt` are optional.
 */
@Serializable
data class AppRelease(
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val sha256: String? = null,
    val size: Long? = null,
    val publishedAt: String? = null,
)
