/*
 * Renders the places screen from two view-model flows. The tree load state chooses between a
 * progress indicator, an error banner with retry, or the list of places. The UI state holds an
 * optional notice, the id of the row being deleted and an optional editor. Row cards and buttons
 * send every action to the view model. The editor dialog is placed outside KitScreen, so any
 * editor in the state shows over whatever the screen is showing, including loading and error.
 */
package tech.dorvinix.dpp.places

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.ui.kit.pickerIndent

@Composable
fun PlacesScreen(viewModel: PlacesViewModel, back: BackLink?, nav: NavBar?, onOpen: (String) -> Unit) {
    // Collection is lifecycle-aware, so updates stop while the screen is below the started state.
    val tree by viewModel.tree.collectAsStateWithLifecycle()
    val s by viewModel.state.collectAsStateWithLifecycle()
    KitScreen(Header(back, title = "Места"), nav = nav) {
        // Binding the tree to t lets the branches use the smart-cast title and value.
        when (val t = tree) {
            Load.Loading -> Progress("Загружаю места…")
            is Load.Failed -> ErrorBanner(t.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> {
                // A polite live region makes accessibility services announce a new notice without
                // interrupting current speech.
                s.notice?.let { Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) } }
                // An empty tree shows guidance instead of the list, and the add button below still
                // appears.
                if (t.value.isEmpty()) Text(
                    "Мест пока нет, и заводить их заранее не нужно: они появятся, когда оборудованию потребуется адрес. " +
                            "Но если хочется порядка сразу — «Котельная», «1 этаж», «Участок».",
                    color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge
                ) else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
                    // Rows are keyed by id so item state follows rows when the tree changes. Only
                    // the row whose id equals deleting is marked busy.
                    items(t.value, key = { it.id }) { row -> PlaceRowCard(row, s.deleting == row.id, viewModel, onOpen) }
                }
                // The call without a row adds a top-level place. Row cards pass their row to nest
                // under it.
                SecondaryButton("Добавить место", { viewModel.startAdd() })
            }
        }
    }
    s.editor?.let { Editor(it, viewModel) }
}

@Composable
private fun PlaceRowCard(row: PlaceRow, deleting: Boolean, model: PlacesViewModel, onOpen: (String) -> Unit) {
    // The start padding grows with depth, so a flat list shows the nesting.
    ListCard(row.title, { onOpen(row.id) }, Modifier.padding(start = pickerIndent(row.depth))) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(DppSpace.s4)) {
            if (row.nestable) LinkButton("Вложить место", { model.startAdd(row) })
            LinkButton("Изменить", { model.startRename(row) })
            // Disabled while this row's delete is pending, so repeated taps cannot start a second
            // one.
            LinkButton("Убрать", { model.delete(row) }, enabled = !deleting, color = Dpp.colors.textDanger)
        }
    }
}

@Composable
private fun Editor(e: PlaceEditor, model: PlacesViewModel) = AlertDialog(
    onDismissRequest = model::cancel,
    title = {
        Text(
            when {
                // Renaming takes precedence: a rename title wins even if a parent title is also
                // set.
                e.renaming != null -> "Изменить место"
                e.parentTitle != null -> "Новое место в «${e.parentTitle}»"
                else -> "Новое место"
            }
        )
    },
    text = { TextInput("Название места", e.title, model::type, error = e.error) },
    confirmButton = {
        LinkButton(if (e.renaming != null) "Сохранить" else "Добавить", model::save, enabled = !e.busy)
    },
    dismissButton = { LinkButton("Отмена", model::cancel) },
    containerColor = Dpp.colors.background
)
