/*
 * Serializable search result in four lists; the optional SearchEmpty field defaults to null when
 * absent.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Search(
    val assets: List<AssetRow>,
    val documents: List<SearchDocument>,
    val works: List<SearchWork>,
    val places: List<PlaceRef>,
    val empty: SearchEmpty? = null,
)
