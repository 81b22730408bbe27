/*
 * Shows an error block in the danger tone with a title, a note and an optional retry link. Its
 * modifier makes it a live region and attaches a bring-into-view requester from rememberReveal,
 * keyed on the message text.
 */
package tech.dorvinix.dpp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.rememberReveal

/**
 * Standard note saying nothing changed and the user can retry now or come back later.
 */
const val LOAD_NOTE = "Ничего не изменилось. Повторите сейчас или вернитесь позже."

@Composable
fun ErrorBanner(
    text: String,
    note: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Block(
        tone = BlockTone.Danger,
        modifier = modifier
            .semantics {
                // Polite mode lets a screen reader announce the banner after its current speech
                // instead of interrupting.
                liveRegion = LiveRegionMode.Polite
            }
            .bringIntoViewRequester(rememberReveal(text)),
    ) {
        Text(text, style = MaterialTheme.typography.titleLarge)
        Text(note, style = MaterialTheme.typography.bodyLarge)
        // Without a retry callback, the banner shows only the two texts.
        if (onRetry != null) {
            LinkButton("Повторить", onRetry, color = Dpp.colors.textDanger)
        }
    }
}
