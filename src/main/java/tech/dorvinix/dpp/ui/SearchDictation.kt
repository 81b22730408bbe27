package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.home.SearchViewModel

// Passes dictated text to the search view model.
class SearchDictation(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.dictated(text)
    }
}
