package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.api.model.AssetKind
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * Choices for the kind, tag and place pickers.
 */
data class Dictionaries(val kinds: List<AssetKind>, val tags: List<PickerItem>, val places: List<PickerItem>)
