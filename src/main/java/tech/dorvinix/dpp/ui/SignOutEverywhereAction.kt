package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel

/** Signs out of all sessions, reporting failures through [onFailure]. */
class SignOutEverywhereAction(private val viewModel: AppViewModel) : (((String) -> Unit) -> Unit) {
    /**
     * onFailure is passed on unchanged; this class never calls it itself.
     */
    override fun invoke(onFailure: (String) -> Unit) {
        viewModel.signOutEverywhere(onFailure)
    }
}
