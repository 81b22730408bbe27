package tech.dorvinix.dpp.documents

/**
 * A reminder's link. [label] is the human label; [assetId] is the linked asset's id, if any.
 */
data class ReminderLink(val label: String, val assetId: String?)
