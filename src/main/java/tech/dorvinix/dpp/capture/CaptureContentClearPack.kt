/*
 * Wraps CaptureActions.clearPack as a no-argument function, so invoking an instance calls
 * clearPack on the target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentClearPack(private val target: CaptureActions) : () -> Unit by target::clearPack
