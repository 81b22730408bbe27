/*
 * Shows a list of recorded works, either all works or, when forAsset is set, one piece of
 * equipment's history. Two flows from WorksViewModel drive it: works picks the Loading, Failed or
 * Ready branch, and state supplies the notice and whether a deletion is pending. Refresh on
 * resume, retry and delete all go back to the same model, and each row's caption comes from the
 * Work.meta extension at the end.
 */
package tech.dorvinix.dpp.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.asset.partialDateText
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.metaLine

/** Экран работ; при [forAsset] — история работ по одному оборудованию. */
@Composable
fun WorksScreen(
    viewModel: WorksViewModel,
    forAsset: Boolean,
    back: BackLink,
    nav: NavBar,
    onAdd: () -> Unit,
    onOpenAsset: (String) -> Unit,
) {
    val works by viewModel.works.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from the form above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // Nothing is needed on pause, so the effect only refreshes on each resume.
        onPauseOrDispose {}
    }
    KitScreen(
        header = Header(
            back = back,
            title = if (forAsset) "История работ" else "Работы",
        ),
        nav = nav,
    ) {
        when (val load = works) {
            Load.Loading -> Progress("Загружаю работы…")
            is Load.Failed -> ErrorBanner(
                load.title,
                "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                // The polite live region lets screen readers announce a new notice without cutting
                // off current speech.
                state.notice?.let { notice ->
                    Block(
                        BlockTone.Warning,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    ) { Text(notice) }
                }
                if (load.value.items.isEmpty()) {
                    Text(
                        text = if (forAsset) {
                            "Работ по этому оборудованию пока нет. Запишите последнее обслуживание — через год это единственное, что ответит на «когда меняли фильтры»."
                        } else {
                            "Записей о работах пока нет. Сюда попадает и то, что делали без оборудования: «покрасили забор», «почистили водостоки»."
                        },
                        color = Dpp.colors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    // weight(1f) gives the list only the height left over, so the add button below
                    // stays on screen however long the list is.
                    LazyColumn(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // Keying by id keeps each row's state tied to its work when a refresh or
                        // deletion shifts positions, and rows are enabled only while
                        // state.deleting is null, so only one delete can be in flight.
                        items(load.value.items, key = { it.id }) { work ->
                            WorkRow(work, state.deleting == null, !forAsset, viewModel, onOpenAsset)
                        }
                    }
                }
                // The add button shows in the Ready state whether or not the list is empty.
                PrimaryButton("Записать работу", onClick = onAdd)
            }
        }
    }
}

/**
 * Renders one work as a card: title, meta line, an optional description and a delete link.
 */
@Composable
private fun WorkRow(
    work: Wire.Work,
    enabled: Boolean,
    showAsset: Boolean,
    model: WorksViewModel,
    onOpenAsset: (String) -> Unit,
) {
    val colors = Dpp.colors
    Block(BlockTone.Subtle) {
        Text(work.kindTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Text(
            metaLine(work.meta(showAsset, onOpenAsset), TextLinkStyles(SpanStyle(color = colors.brand, textDecoration = TextDecoration.Underline))),
            style = MaterialTheme.typography.bodySmall,
        )
        // A null or whitespace-only description adds no line at all.
        work.description?.takeIf { it.isNotBlank() }?.let { description ->
            Text(description, style = MaterialTheme.typography.bodyMedium)
        }
        LinkButton("Убрать", onClick = { model.delete(work.id) }, enabled = enabled, color = colors.textDanger)
    }
}

/**
 * listOfNotNull drops absent parts, so the date always comes first and the rest follow only if
 * present. With contractor null and cost 1500, the parts are the date and "Стоимость: 1500 ₽". The
 * asset link appears only when showAsset is set, which is the general list, and its click passes
 * the asset id as a string.
 */
private fun Wire.Work.meta(showAsset: Boolean, onOpenAsset: (String) -> Unit): List<MetaPart> {
    val ref = if (showAsset) asset else null
    return listOfNotNull(
        MetaPart(partialDateText(performed)),
        contractor?.let { MetaPart("Исполнитель: " + it) },
        cost?.let { MetaPart("Стоимость: " + it + " ₽") },
        ref?.let { assetRef -> MetaPart(assetRef.title) { onOpenAsset(assetRef.id.toString()) } },
    )
}
