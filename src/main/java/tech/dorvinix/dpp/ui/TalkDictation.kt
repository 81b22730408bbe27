package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.talk.TalkViewModel

// Passes dictated text to the chat view model.
class TalkDictation(private val talk: TalkViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        talk.dictated(text)
    }
}
