package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel

/** Signs out of all sessions, reporting through [onDone]. */
class SignOutEverywhereAction(private val viewModel: AppViewModel) : (((String) -> Unit) -> Unit) {
    /**
     * onDone is passed on unchanged; this class never calls it itself.
     */
    override fun invoke(onDone: (String) -> Unit) {
        viewModel.signOutEverywhere(onDone)
    }
}
