/*
 * Bundles the kind and asset choices with whether text is enabled.
 */
package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.ui.kit.PickerItem

data class WorkOptions(
    val kinds: List<PickerItem>,
    val textEnabled: Boolean,
    val assets: List<PickerItem>,
)
