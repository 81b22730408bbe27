package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppViewModel
import tech.dorvinix.dpp.talk.TalkViewModel

// Hands every attachment the shell emits to the chat's photo handler.
suspend fun collectAttachments(viewModel: AppViewModel, talk: TalkViewModel) {
    // This call only returns when the flow completes or the calling coroutine is cancelled, so run
    // it in a coroutine of its own.
    viewModel.attachments.collect {
        // Attachments are handed over one at a time, in the order the flow emits them.
        talk.photo(it)
    }
}
