/*
 * Groups the merge candidates with a list of moving strings for serialization.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MergeOptions(
    val candidates: List<MergeCandidate>,
    val moving: List<String>
)
