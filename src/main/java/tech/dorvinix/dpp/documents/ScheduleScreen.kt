/*
 * Renders the schedule review screen from two view-model flows, the loaded schedule wrapped in
 * Load and the editable form state. ScheduleScreen picks a progress line, an error banner or the
 * body by load state. Body lays out the scrolling content, puts Apply below it, and shows a picker
 * sheet while the form holds a row index in picking. Every row control sends its change back
 * through the view model keyed by row.index, so the view model owns all state and the UI only
 * reads it.
 */
package tech.dorvinix.dpp.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import tech.dorvinix.dpp.api.ScheduleState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.confirm.CheckRow
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TextInput

/**
 * The schedule review screen: the lead-in, what the manual already runs
 * on, and the proposed reminders, which are applied together with Apply.
 */
@Composable
fun ScheduleScreen(
    viewModel: ScheduleViewModel,
    back: BackLink?,
    nav: NavBar?,
    onDocuments: () -> Unit,
    onReminders: (assetId: String?) -> Unit,
) {
    // Both flows are collected with lifecycle awareness, so each emission recomposes the screen
    // only while it is at least started.
    val schedule by viewModel.schedule.collectAsStateWithLifecycle()
    val form by viewModel.state.collectAsStateWithLifecycle()
    // The header falls back to the plain title whenever the schedule is not Ready.
    KitScreen(
        header = Header(back, "Регламент", (schedule as? Load.Ready)?.value?.heading ?: "Регламент"),
        nav = nav,
    ) {
        // Failed offers retry through the view model; nothing else on the screen is shown until
        // the load is Ready.
        when (val load = schedule) {
            is Load.Loading -> Progress(text = "Загружаю регламент…")
            is Load.Failed -> ErrorBanner(load.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> Body(viewModel, form, load.value, onDocuments, onReminders)
        }
    }
}

@Composable
private fun ColumnScope.Body(
    model: ScheduleViewModel,
    state: ScheduleFormState,
    schedule: Wire.Schedule,
    onDocuments: () -> Unit,
    onReminders: (String?) -> Unit,
) {
    val c = Dpp.colors
    // Rows are hidden unless the schedule is Ready; for example, while it is Running with three
    // rows in the form, no row forms and no Apply button appear.
    val proposal = if (schedule.state == ScheduleState.Ready) state.rows else emptyList()
    // Body extends ColumnScope so it can use weight; with fill = false the scroll area shrinks to
    // its content but never pushes Apply off screen.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        // The notice is shown as a Warning block and announced politely when it changes.
        state.notice?.let { Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) } }
        // Announced politely as a live region when it changes.
        Text(schedule.lead, color = c.textPrimary, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        if (schedule.state == ScheduleState.Running) {
            Progress(text = "Читаем инструкцию…")
        }
        if (schedule.extract) {
            // The busy flag shows progress on the button while extraction runs.
            PrimaryButton("Достать регламент", onClick = model::extract, busy = state.busy)
        }
        // What the manual already runs on.
        for (group in schedule.standing()) {
            Text(group.title, style = MaterialTheme.typography.bodyLarge)
            for (line in group.lines) {
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Empty until the schedule is ready.
        for (row in proposal) {
            // All row controls are disabled while the form is busy.
            ScheduleRowForm(row, schedule.intervalLabel(row), model, !state.busy)
        }
        if (schedule.linkNeeded) {
            LinkButton(
                "Привязать инструкцию к оборудованию",
                onClick = onDocuments,
            )
        }
        // Each link passes its own asset id, which may be null, to the reminders callback.
        for (link in schedule.reminderLinks()) {
            LinkButton(link.label, onClick = { onReminders(link.assetId) })
        }
    }
    // Apply sits outside the scrolling column so it stays reachable below long lists.
    if (proposal.isNotEmpty()) {
        PrimaryButton("Применить", onClick = model::apply, busy = state.busy)
    }
    // picking is a row index, not a list position, so the current interval is found by matching
    // row.index and is null if no row matches; pick sends only the item id, leaving the view model
    // to apply it to the picked row.
    state.picking?.let { index ->
        PickerSheet(
            items = schedule.intervalItems(),
            onPick = { model.pick(it.id) },
            onDismiss = model::closePicker,
            selected = state.rows.firstOrNull { it.index == index }?.interval,
        )
    }
}

/**
 * One proposed reminder, edited before Apply.
 */
@Composable
private fun ScheduleRowForm(
    row: ScheduleRowInput,
    intervalLabel: String,
    model: ScheduleViewModel,
    enabled: Boolean,
) {
    Block(BlockTone.Subtle) {
        CheckRow(
            "Завести напоминание",
            checked = row.checked,
            onChange = { checked -> model.edit(row.index) { it.copy(checked = checked) } },
            enabled = enabled,
        )
        TextInput(
            "Что делать",
            row.title,
            { title -> model.edit(row.index) { it.copy(title = title) } },
            enabled = enabled,
        )
        PickerField(
            "Повторять",
            intervalLabel,
            onClick = { model.openPicker(row.index) },
            enabled = enabled,
        )
        // The due date is free text; the label gives the expected format.
        TextInput(
            "Когда, ДД.ММ.ГГГГ",
            row.due,
            { due -> model.edit(row.index) { it.copy(due = due) } },
            enabled = enabled,
        )
        for (note in row.notes) {
            Text(note, color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The page line appears only when the row has a page.
        row.page?.let {
            Text("Страница $it", color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
