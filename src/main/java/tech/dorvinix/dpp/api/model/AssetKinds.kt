/*
 * Serializes a list of AssetKind values as an object with a single items field.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetKinds(val items: List<AssetKind>)
