/*
 * Renders the work-entry form from two flows on the view model: the loaded options, and the
 * editable form state. While options load, a progress indicator shows. A failed load shows an
 * error banner whose retry calls the view model. Once options are ready, the form is drawn. Every
 * edit, parse, submit and picker action goes back to the view model as a callback, and the screen
 * redraws from the new state it emits.
 */
package tech.dorvinix.dpp.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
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
import tech.dorvinix.dpp.ui.kit.DraftInput
import tech.dorvinix.dpp.ui.kit.DraftNotes
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextArea
import tech.dorvinix.dpp.voice.VoiceButton
import tech.dorvinix.dpp.voice.VoiceViewModel

/** Quote label shown with draft hints. */
private const val QUOTE = "В тексте"

/** Picker entry for "no asset". */
private val NO_ASSET = PickerItem("", "Без оборудования")

/** Work entry screen: shows loading, an error banner or the form. */
@Composable
fun WorkFormScreen(
    viewModel: WorkFormViewModel,
    voice: VoiceViewModel,
    back: BackLink,
    nav: NavBar,
) {
    // Options decide which controls exist, for example the free-text block and the asset picker,
    // so nothing of the form is drawn until they are Ready.
    val load by viewModel.options.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    KitScreen(Header(back, title = "Записать работу"), nav = nav) {
        // Binding to current smart-casts the delegated value, so title and value can be read in
        // the branches.
        when (val current = load) {
            Load.Loading -> Progress("Загружаю форму…")
            is Load.Failed -> ErrorBanner(
                text = current.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> Form(viewModel, voice, state, current.value)
        }
    }
}

@Composable
private fun ColumnScope.Form(
    viewModel: WorkFormViewModel,
    voice: VoiceViewModel,
    state: WorkFormState,
    options: WorkOptions,
) {
    val f = state.fields
    // Busy disables every input and picker. The two buttons use the finer parsing and saving flags
    // instead.
    val enabled = !state.busy
    val voiceState by voice.state.collectAsStateWithLifecycle()
    // weight(1f) gives the scrolling fields the leftover height of the screen column, so the
    // submit button below stays in view instead of scrolling away.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        state.notice?.let {
            // A polite live region lets accessibility services announce a new notice without
            // interrupting the user.
            Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
        }
        // The free-text, voice and parse controls appear only when the options allow text entry.
        if (options.textEnabled) {
            TextArea(
                "Опишите словами",
                f.text,
                { v -> viewModel.edit { it.copy(text = v) } },
                error = state.errors["work_text"],
                placeholder = "Что делали, когда, кто и почём",
                enabled = enabled,
            )
            Muted(
                "«Вчера меняли фильтры в котле, мастер из сервиса, 8500». " +
                    "Разберём в поля ниже — проверьте и запишите.",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                VoiceButton(viewModel = voice, enabled = enabled)
                // Parsing stays possible unless a save is running, and the submit button below
                // mirrors this, so the two requests never overlap.
                SecondaryButton("Разобрать", viewModel::parse, enabled = !state.saving, busy = state.parsing)
            }
            // Voice status message under the row.
            voiceState.message?.let { Muted(it) }
        }
        // The field shows the title of the option whose id equals the stored kind. An unknown or
        // empty id matches nothing and shows an empty field.
        PickerField(
            "Что делали",
            options.kinds.firstOrNull { it.id == f.kind }?.title.orEmpty(),
            { viewModel.openPicker(WorkPicker.Kind) },
            error = state.errors["work_kind"],
            enabled = enabled,
        )
        DraftNotes(state.hints["work_kind"], QUOTE)
        // The key names both the draft hint and the error entry for this field, so it must match
        // the keys the view model writes.
        Input(viewModel, state, "Когда: 2019, 05.2019 или 17.05.2019", "performed", f.performed) { x, v -> x.copy(performed = v) }
        // With no assets offered, the asset field is hidden entirely.
        if (options.assets.isNotEmpty()) {
            PickerField(
                "Оборудование",
                options.assets.firstOrNull { it.id == f.assetId }?.title.orEmpty(),
                { viewModel.openPicker(WorkPicker.Asset) },
                error = state.errors["work_asset"],
                enabled = enabled,
            )
        }
        Input(viewModel, state, "Кто делал", "contractor", f.contractor) { x, v -> x.copy(contractor = v) }
        Input(viewModel, state, "Сколько стоило, ₽", "cost", f.cost) { x, v -> x.copy(cost = v) }
        Input(viewModel, state, "Что сделали", "description", f.description, multiline = true) { x, v -> x.copy(description = v) }
        // The reminder error has no field of its own, so it is shown as a warning block at the end
        // of the form.
        state.errors["reminder_id"]?.let {
            Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
        }
    }
    PrimaryButton("Записать работу", viewModel::submit, enabled = !state.parsing, busy = state.saving)
    // A null picking value draws no sheet, and at most one sheet is open at a time.
    when (state.picking) {
        WorkPicker.Kind -> PickerSheet(options.kinds, viewModel::pick, viewModel::closePicker, f.kind)
        WorkPicker.Asset -> PickerSheet(
            items = listOf(NO_ASSET) + options.assets,
            onPick = viewModel::pick,
            onDismiss = viewModel::closePicker,
            selected = f.assetId,
        )
        null -> Unit
    }
}

@Composable
private fun Input(
    viewModel: WorkFormViewModel,
    state: WorkFormState,
    label: String,
    key: String,
    value: String,
    multiline: Boolean = false,
    change: (WorkFields, String) -> WorkFields,
) {
    // Edits go through viewModel.edit, which hands the current fields to change. For cost, typing
    // "8500" yields fields.copy(cost = "8500").
    DraftInput(
        label = label,
        value = value,
        onValue = { viewModel.edit { fields -> change(fields, it) } },
        field = state.hints[key],
        quotePrefix = QUOTE,
        error = state.errors[key],
        multiline = multiline,
        enabled = !state.busy,
    )
}

@Composable
private fun Muted(text: String) {
    // Secondary colour and body style set helper text apart from field labels.
    Text(text, color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
}
