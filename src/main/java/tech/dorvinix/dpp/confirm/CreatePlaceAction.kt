/*
 * A no-argument function object; each call forwards to createPlace on the wrapped actions.
 */
package tech.dorvinix.dpp.confirm

private class CreatePlaceAction(private val actions: ConfirmActions) : () -> Unit {
    override fun invoke() = actions.createPlace()
}
