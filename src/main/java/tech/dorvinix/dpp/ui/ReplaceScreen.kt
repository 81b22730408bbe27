package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.AppViewModel

// Replaces the current route with the given screen instead of stacking it.
class ReplaceScreen(private val viewModel: AppViewModel) : (AppScreen) -> Unit {
    override fun invoke(screen: AppScreen) {
        viewModel.replace(screen)
    }
}
