/*
 * Shows the equipment list from an AssetsViewModel. It reads three values from the view model: the
 * load state, the search query and the count of items that can be improved. It fetches the list
 * again on every resume and shows a progress indicator, an error banner or the list, depending on
 * the load state. Edits in the search field go back through setQuery. Every navigation step goes
 * out through the callback parameters, and a tapped row passes its id as a string to onOpen.
 */
package tech.dorvinix.dpp.home

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.asset.DeviceEntries
import tech.dorvinix.dpp.asset.kindAndPlace
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppIcons
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.EntryCard
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton

@Composable
fun AssetsScreen(
    viewModel: AssetsViewModel,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onOpen: (String) -> Unit,
    onAdd: () -> Unit,
    onImprove: () -> Unit,
    onCapture: () -> Unit,
    onAsk: () -> Unit,
    onProblem: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // screen in the background does not take updates.
    val loadState by viewModel.state.collectAsStateWithLifecycle()
    val queryState by viewModel.query.collectAsStateWithLifecycle()
    val improveCount by viewModel.improveCount.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from a screen above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // LifecycleResumeEffect requires an onPauseOrDispose block, and it is empty because a
        // pause leaves nothing to undo.
        onPauseOrDispose {}
    }
    KitScreen(
        header = Header(back = back, title = "Оборудование"),
        nav = nav,
    ) {
        // Copying the delegated state into a local val lets the is-checks smart-cast it, which a
        // by-delegated property does not allow.
        when (val load = loadState) {
            Load.Loading -> Progress("Загружаю оборудование…")
            is Load.Failed -> ErrorBanner(
                load.title,
                "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                // The improve card appears only for a positive count, so a count of zero hides it.
                if (improveCount > 0) {
                    EntryCard(
                        "Можно улучшить · $improveCount",
                        onImprove,
                        icon = DppIcons.sparkles,
                    )
                }

                val query = queryState
                OutlinedTextField(
                    value = query,
                    onValueChange = viewModel::setQuery,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Поиск по названию или типу") },
                    singleLine = true,
                )

                if (load.value.isEmpty()) {
                    // An empty result with a blank query, such as "" or "  ", means there is no
                    // equipment yet. With any other query, it means the search matched nothing.
                    val message = if (query.isBlank()) {
                        "Оборудования пока нет — снимите шильдик."
                    } else {
                        "Ничего не нашлось"
                    }
                    Text(message, style = MaterialTheme.typography.bodyLarge, color = Dpp.colors.textPrimary)
                } else {
                    // `weight(1f)` bounds the list so a full list scrolls.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // Keying rows by id keeps each row's identity across refreshes. LazyColumn
                        // throws if two rows share an id.
                        items(load.value, key = { it.id }) { row ->
                            ListCard(
                                row.title,
                                onClick = { onOpen(row.id.toString()) },
                                meta = listOf(MetaPart(kindAndPlace(row.kindTitle, row.place))),
                                thumb = { Thumb(row.thumbUrl, images, Modifier.fillMaxSize()) },
                            )
                        }
                    }
                }
            }
        }

        // These two entries sit outside the when, so they appear while loading, after a failure
        // and with a list alike.
        SecondaryButton("Завести вручную", onClick = onAdd)
        DeviceEntries(onCapture = onCapture, onAsk = onAsk, onProblem = onProblem)
    }
}
