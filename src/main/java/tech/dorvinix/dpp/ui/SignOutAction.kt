package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel

// Signs the current session out through the shell's view model.
class SignOutAction(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed to UI code as a plain callback.
     */
    override fun invoke() {
        viewModel.signOut()
    }
}
