/*
 * Pairs a title with the interval choices offered as picker items.
 */
package tech.dorvinix.dpp.reminders

import tech.dorvinix.dpp.ui.kit.PickerItem

data class ReminderEditOptions(
    val title: String,
    val intervals: List<PickerItem>,
)
