package tech.dorvinix.dpp.ui.kit

/**
 * The back row at the top of a screen: its label and what a click does.
 */
data class BackLink(val label: String, val onClick: () -> Unit)
