/*
 * Shows the memory section of a property digest through DigestTab, forwarding entry taps to
 * onEntry and adding a feedback button.
 */
package tech.dorvinix.dpp.home

import androidx.compose.runtime.Composable
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/** Экран вкладки «Память»: дайджест объекта и кнопка отзыва. */
@Composable
fun MemoryScreen(
    viewModel: DigestViewModel,
    nav: NavBar,
    onEntry: (Wire.DigestEntry) -> Unit,
    onFeedback: () -> Unit,
) {
    // The property reference chooses which part of the digest DigestTab reads.
    DigestTab(viewModel, nav, Wire.PropertyDigest::memory, onEntry) {
        SecondaryButton("Отзыв", onFeedback)
    }
}
