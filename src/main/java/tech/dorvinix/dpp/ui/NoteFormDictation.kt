/*
 * Forwards dictated text as-is to the note form's view model, without filtering.
 */
package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.memory.NoteFormViewModel

class NoteFormDictation(private val viewModel: NoteFormViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.dictated(text)
    }
}
