package tech.dorvinix.dpp.reminders

import tech.dorvinix.dpp.api.model.Option

/** The per-row action callbacks the overview passes down. */
class RowActions(
    val enabled: Boolean,
    val snooze: List<Option>,
    val asset: ((String) -> Unit)?,
    val done: (String) -> Unit,
    val edit: ((String) -> Unit)?,
    val onSnooze: (String, Int) -> Unit,
    val onDisable: (String) -> Unit,
)
