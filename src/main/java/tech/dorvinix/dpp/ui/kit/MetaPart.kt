/*
 * Pairs a text fragment with an optional click handler, where null means no handler.
 */
package tech.dorvinix.dpp.ui.kit

data class MetaPart(val text: String, val onClick: (() -> Unit)? = null)
