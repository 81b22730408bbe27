/*
 * Serializable pairing of a source and a target asset; both keys are required.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Restored(
    val source: Asset,
    val target: Asset,
)
