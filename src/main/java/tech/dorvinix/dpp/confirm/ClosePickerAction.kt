/*
 * A no-argument function object; each call forwards to closePicker on the wrapped actions.
 */
package tech.dorvinix.dpp.confirm

private class ClosePickerAction(private val actions: ConfirmActions) : () -> Unit {
    override fun invoke() = actions.closePicker()
}
