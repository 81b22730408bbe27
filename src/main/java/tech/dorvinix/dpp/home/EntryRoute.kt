package tech.dorvinix.dpp.home

import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.ui.kit.NavPlace

/**
 * Where a home-screen entry leads: a pushed screen, a tab, or a web page.
 */
sealed interface EntryRoute {
    /** Push onto the current stack. */
    data class Open(val screen: AppScreen) : EntryRoute

    /** Switch the bottom navigation tab instead of stacking. */
    data class Tab(val place: NavPlace) : EntryRoute

    /** A web page to open. */
    data class Web(val url: String) : EntryRoute
}
