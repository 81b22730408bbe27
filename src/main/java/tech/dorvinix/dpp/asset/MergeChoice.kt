/*
 * Immutable value pairing a title with candidate merges, other picker entries and a list of moving
 * string identifiers.
 */
package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.api.model.MergeCandidate
import tech.dorvinix.dpp.ui.kit.PickerItem

data class MergeChoice(
    val title: String,
    val candidates: List<MergeCandidate>,
    val others: List<PickerItem>,
    val moving: List<String>,
)
