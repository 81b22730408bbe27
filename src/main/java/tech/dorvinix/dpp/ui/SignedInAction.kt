package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel

/** Flips the shell to its signed-in state. */
class SignedInAction(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed to UI code as a plain callback.
     */
    override fun invoke() {
        viewModel.signedIn()
    }
}
