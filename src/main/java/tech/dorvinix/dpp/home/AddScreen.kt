package tech.dorvinix.dpp.home

import androidx.compose.runtime.Composable
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * The Add tab's content: the digest hub for [Wire.PropertyDigest.add], with a secondary
 * feedback action beside it.
 */
@Composable
fun AddScreen(
    viewModel: DigestViewModel,
    nav: NavBar,
    onEntry: (Wire.DigestEntry) -> Unit,
    onFeedback: () -> Unit,
) {
    // The function reference picks the add section out of the shared digest. Feedback sits beside
    // the hub as a secondary action.
    DigestTab(
        viewModel = viewModel,
        nav = nav,
        pick = Wire.PropertyDigest::add,
        onEntry = onEntry,
        footer = { SecondaryButton(text = "Отзыв", onClick = onFeedback) },
    )
}
