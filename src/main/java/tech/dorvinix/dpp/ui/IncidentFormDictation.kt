/*
 * Forwards each dictated string, unchanged, to the incident form's view model with no filtering.
 */
package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.memory.IncidentFormViewModel

class IncidentFormDictation(private val viewModel: IncidentFormViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.dictated(text)
    }
}
