/*
 * Wraps CaptureActions.confirmPack as a no-argument function, so invoking an instance calls
 * confirmPack on the target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentConfirmPack(private val target: CaptureActions) : () -> Unit by target::confirmPack
