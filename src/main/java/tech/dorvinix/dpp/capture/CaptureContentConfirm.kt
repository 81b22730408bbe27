/*
 * Wraps CaptureActions.confirm as a no-argument function, so invoking an instance calls confirm on
 * the target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentConfirm(private val target: CaptureActions) : () -> Unit by target::confirm
