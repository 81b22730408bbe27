/*
 * Holds the enabled state, click action and label for a rebuild control.
 */
package tech.dorvinix.dpp.talk

data class Rebuild(
    val enabled: Boolean,
    val onClick: () -> Unit,
    val label: String = "Собрать заново",
)
