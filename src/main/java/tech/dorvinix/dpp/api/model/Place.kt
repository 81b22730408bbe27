/*
 * Groups a location with its trail, child locations and asset rows for serialization.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Place(
    val location: Location,
    val trail: List<PlaceRef>,
    val children: List<Location>,
    val assets: List<AssetRow>,
)
