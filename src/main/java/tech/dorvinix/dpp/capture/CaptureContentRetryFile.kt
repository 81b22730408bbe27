/*
 * Wraps CaptureActions.retryFile as a function of one Int, which is passed unchanged to retryFile.
 */
package tech.dorvinix.dpp.capture

private class CaptureContentRetryFile(private val target: CaptureActions) : (Int) -> Unit by target::retryFile
