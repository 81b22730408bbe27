/*
 * Serializable body with one title string, encoded under the key title.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationRename(
    val title: String
) {
    companion object
}
