/*
 * Pairs a slug with a title, both strings, serializable with kotlinx.serialization.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetKind(
    val slug: String,
    val title: String,
)
