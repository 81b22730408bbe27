/*
 * Holds transcript text and serializes as an object with one text field.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val text: String
)
