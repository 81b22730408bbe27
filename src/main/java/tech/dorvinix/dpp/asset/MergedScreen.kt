/*
 * Shows the result of a merge, with a link to the surviving card and a button that reverses the
 * merge. The undo state is collected as lifecycle-aware Compose state, so each change redraws the
 * return button and the error line.
 */
package tech.dorvinix.dpp.asset

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * The post-merge result: everything from the card now lives on the target card, and a single undo
 * un-merges.
 */
@Composable
fun MergedScreen(
  viewModel: MergedViewModel,
  /** The surviving card's title. */
  targetTitle: String,
  back: BackLink,
  nav: NavBar,
  onTarget: () -> Unit,
) {
  val undo by viewModel.undo.collectAsStateWithLifecycle()

  KitScreen(
    header = Header(
      back = back,
      eyebrow = "Объединено",
      title = "Карточка объединена",
      lead = "Всё с неё переехало в «$targetTitle».",
    ),
    nav = nav,
  ) {
    LinkButton(text = "Открыть «$targetTitle»", onClick = onTarget)
    // While a request runs, the state carries a non-null busy id, which marks this button busy;
    // the view model itself ignores further taps until the request ends.
    SecondaryButton(
      text = "Вернуть карточку",
      onClick = viewModel::undoMerge,
      busy = undo.busy != null,
    )
    undo.failure?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
  }
}
