package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.talk.TalkViewModel

// Asks the chat view model to reload its content.
fun refreshTalk(talk: TalkViewModel) {
    talk.refresh()
}
