package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.ui.kit.PickerItem

/** Places and assets the user can attach an incident to. */
data class IncidentOptions(val textEnabled: Boolean, val places: List<PickerItem>, val assets: List<PickerItem>)
