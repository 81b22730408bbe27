package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.AppViewModel

// Opens the given screen on top of the current one.
class OpenScreen(private val viewModel: AppViewModel) : (AppScreen) -> Unit {
    override fun invoke(screen: AppScreen) {
        viewModel.open(screen)
    }
}
