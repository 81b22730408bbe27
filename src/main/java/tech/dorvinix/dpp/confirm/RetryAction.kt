/*
 * A no-argument function object; each call forwards to retry on the wrapped actions.
 */
package tech.dorvinix.dpp.confirm

private class RetryAction(private val actions: ConfirmActions) : () -> Unit {
    override fun invoke() = actions.retry()
}
