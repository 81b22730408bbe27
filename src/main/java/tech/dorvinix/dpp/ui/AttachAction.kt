package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel

// Passes an attachment to the shell's view model.
class AttachAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(mediaId: String) {
        viewModel.attach(mediaId)
    }
}
