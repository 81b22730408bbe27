/*
 * Wraps CaptureActions.choose as a no-argument function, so invoking an instance calls choose on
 * the target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentChoose(private val target: CaptureActions) : () -> Unit by target::choose
