/*
 * Shows a loaded model schedule and lets the user edit one reminder per row before applying them
 * all. The screen collects two view-model flows: the schedule load state and the form state. The
 * form appears only once loading reaches Ready, and it combines text and interval choices from the
 * loaded ModelSchedule with the editable rows. Every checkbox, text edit, picker action and apply
 * goes back through the view model, and its next form state recomposes the screen. While form.busy
 * is true, row controls are disabled and the apply button shows its busy state.
 */
package tech.dorvinix.dpp.asset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.confirm.CheckRow
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TextInput

/** The model regulation editor.  Each row is a checkbox, a task field,
 *  an interval picker and a due-date field. */
@Composable
fun ModelScheduleScreen(
    viewModel: ModelScheduleViewModel,
    back: BackLink?,
    nav: NavBar?,
) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose.
    val loadState by viewModel.schedule.collectAsStateWithLifecycle()
    val form by viewModel.state.collectAsStateWithLifecycle()
    // The heading exists only for a Ready load, so the header lead falls back to "Регламент" while
    // loading or after a failure.
    val heading = (loadState as? Load.Ready)?.value?.heading

    KitScreen(
        header = Header(back, title = "Регламент модели", lead = heading ?: "Регламент"),
        nav = nav,
    ) {
        // Binding the state to a local val lets the Failed and Ready branches smart-cast to read
        // state.title and state.value.
        when (val state = loadState) {
            Load.Loading -> Progress(text = "Загружаю регламент…")
            is Load.Failed -> ErrorBanner(
                text = state.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> Body(this, viewModel, form, state.value)
        }
    }
}

/**
 * Body takes the KitScreen ColumnScope as a parameter because weight can only be called inside
 * that scope.
 */
@Composable
private fun Body(
    scope: ColumnScope,
    model: ModelScheduleViewModel,
    form: ModelScheduleFormState,
    schedule: ModelSchedule,
) {
    val colors = Dpp.colors
    // With weight(1f, fill = false), the scrolling column uses at most the space left over, so the
    // apply button below stays on screen. A short form keeps its own height instead of stretching.
    Column(
        modifier = with(scope) { Modifier.weight(1f, fill = false) }
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        form.notice?.let { message ->
            Block(BlockTone.Warning, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                Text(text = message)
            }
        }
        Text(text = schedule.lead, color = colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        // A null or blank source shows no instruction line.
        schedule.source?.takeIf { it.isNotBlank() }?.let { source ->
            Text(text = "Инструкция: $source", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        if (schedule.live.isNotEmpty()) {
            Block(BlockTone.Subtle) {
                Text(text = "У оборудования уже стоит:", style = MaterialTheme.typography.bodyLarge)
                schedule.live.forEach { line ->
                    Text(text = line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Each row's interval label comes from the schedule, not from the row.
        form.rows.forEach { row ->
            ModelRowForm(
                row = row,
                interval = schedule.intervalLabel(row),
                model = model,
                enabled = !form.busy,
            )
        }
    }

    // With no rows there is nothing to apply, so the button is hidden.
    if (form.rows.isNotEmpty()) {
        PrimaryButton(
            text = "Применить",
            onClick = remember(model) { model::apply },
            busy = form.busy,
        )
    }

    // picking holds a row's own index field, not its list position. If no row has that index, the
    // sheet opens with nothing selected.
    form.picking?.let { index ->
        val row = form.rows.firstOrNull { it.index == index }
        PickerSheet(
            items = schedule.intervalItems(),
            selected = row?.interval,
            onPick = remember(model) { { item: PickerItem -> model.pick(item.id) } },
            onDismiss = remember(model) { model::closePicker },
        )
    }
}

@Composable
private fun ModelRowForm(
    row: ModelRowInput,
    interval: String,
    model: ModelScheduleViewModel,
    enabled: Boolean,
) {
    val colors = Dpp.colors
    Block(BlockTone.Subtle) {
        // The callbacks are keyed on row, so each new row value from the form state rebuilds them.
        // Each edit sends a copy transform that the view model applies to the row with this index.
        CheckRow(
            text = "Завести напоминание",
            checked = row.checked,
            onChange = remember(model, row) { { on: Boolean -> model.edit(row.index) { it.copy(checked = on) } } },
            enabled = enabled,
        )
        TextInput(
            label = "Что делать",
            value = row.title,
            onValue = remember(model, row) { { text: String -> model.edit(row.index) { it.copy(title = text) } } },
            enabled = enabled,
        )
        PickerField(
            label = "Повторять",
            value = interval,
            onClick = remember(model, row) { { model.openPicker(row.index) } },
            enabled = enabled,
        )
        // The due date is free text, and the label only hints at the format; nothing checks it
        // here.
        TextInput(
            label = "Когда, ДД.ММ.ГГГГ",
            value = row.due,
            onValue = remember(model, row) { { text: String -> model.edit(row.index) { it.copy(due = text) } } },
            enabled = enabled,
        )
        // Notes and the page number are read-only details shown under the inputs.
        row.notes.forEach { note ->
            Text(text = note, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        row.page?.let { page ->
            Text(text = "Страница $page", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
