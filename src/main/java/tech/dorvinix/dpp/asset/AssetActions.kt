package tech.dorvinix.dpp.asset

/**
 * Internal to the module; it bundles the callbacks into one value, and three of them take a String.
 */
internal class AssetActions(
    val onRetry: () -> Unit,
    val onEdit: () -> Unit,
    val onMerge: () -> Unit,
    val onCapture: () -> Unit,
    val onAsk: () -> Unit,
    val onProblem: () -> Unit,
    val onPhoto: (String) -> Unit,
    val onAcceptManual: () -> Unit,
    val onDismissManual: () -> Unit,
    val onOpenSource: (String) -> Unit,
    val onModelSchedule: () -> Unit,
    val onDismissSchedule: () -> Unit,
    val onUndoMerge: (String) -> Unit,
)
