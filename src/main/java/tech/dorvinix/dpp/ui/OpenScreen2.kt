/*
 * Hands the chosen screen to the shell view model's open, the same call OpenScreen makes.
 */
package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.AppViewModel

class OpenScreen2(private val viewModel: AppViewModel) : (AppScreen) -> Unit {
    override fun invoke(screen: AppScreen) {
        viewModel.open(screen)
    }
}
