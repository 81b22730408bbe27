/*
 * Wraps CaptureActions.again as a no-argument function, so invoking an instance calls again on the
 * target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentAgainThree(private val target: CaptureActions) : () -> Unit by target::again
