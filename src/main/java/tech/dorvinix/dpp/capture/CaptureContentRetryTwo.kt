/*
 * Wraps CaptureActions.retry as a no-argument function, so invoking an instance calls retry on the
 * target.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentRetryTwo(private val target: CaptureActions) : () -> Unit by target::retry
