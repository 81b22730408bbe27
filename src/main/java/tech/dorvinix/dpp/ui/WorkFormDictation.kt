package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.memory.WorkFormViewModel

// Passes dictated text to the work form.
class WorkFormDictation(private val viewModel: WorkFormViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.dictated(text)
    }
}
