/*
 * Renders the incident-recording form as a Compose screen driven by two flows from
 * IncidentFormViewModel: the options load result and the form state. Once the form state carries a
 * recorded notice, a completion block replaces everything else. Otherwise the options load result
 * chooses between a progress indicator, an error banner with retry, or the form. Field edits go
 * back through viewModel.edit as copies of IncidentFields, and the open picker sheet follows
 * form.picking.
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
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.BackLink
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

/**
 * Passed as the quote prefix to every DraftInput and DraftNotes in the form.
 */
private val QUOTE = "В тексте"

// Опция «без ...» — синтетический пункт в начале списка выбора.
private val NO_PLACE = PickerItem("", "Без места")
/**
 * Like NO_PLACE it has an empty id, and both sheets call the same viewModel::pick, which receives
 * no argument naming the picker.
 */
private val NO_ASSET = PickerItem("", "Без оборудования")

@Composable
fun IncidentFormScreen(
    viewModel: IncidentFormViewModel,
    voice: VoiceViewModel,
    back: BackLink?,
    nav: NavBar?,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen redraws only when
    // visible.
    val optionsState by viewModel.options.collectAsStateWithLifecycle()
    val form by viewModel.state.collectAsStateWithLifecycle()

    KitScreen(header = Header(back, title = "Записать случай"), nav = nav) {
        // После сохранения форма заменяется экраном завершения.
        val recorded = form.recorded
        // Checked before the options load state, so the completion view shows even if options are
        // still loading or failed.
        if (recorded != null) {
            Recorded(notice = recorded, onDone = viewModel::done, onShare = viewModel::share)
            return@KitScreen
        }
        when (val options = optionsState) {
            Load.Loading -> Progress("Загружаю форму…")
            is Load.Failed -> ErrorBanner(
                text = options.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> Form(viewModel, voice, form, options.value)
        }
    }
}

@Composable
private fun Recorded(notice: IncidentRecordedNotice, onDone: () -> Unit, onShare: () -> Unit) {
    // The polite live region lets accessibility services announce the result without interrupting.
    Block(BlockTone.Success, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        // With no share offer, a fixed confirmation precedes notice.text. With an offer, the offer
        // label becomes the primary share button and Done drops to a secondary button.
        if (notice.offer == null) Text("Случай записан.")
        Text(notice.text)
    }
    if (notice.offer == null) {
        PrimaryButton("Готово", onDone)
    } else {
        PrimaryButton(notice.offer, onShare)
        SecondaryButton("Готово", onDone)
    }
}

@Composable
private fun ColumnScope.Form(
    viewModel: IncidentFormViewModel,
    voice: VoiceViewModel,
    form: IncidentFormState,
    options: IncidentOptions,
) {
    val fields = form.fields
    // Field inputs and pickers lock on form.busy. The two buttons block each other more narrowly:
    // parsing only stops saving, and saving only stops parsing.
    val enabled = !form.busy
    val voiceState by voice.state.collectAsStateWithLifecycle()

    // weight(1f, fill = false) lets the scrolling column shrink to leave room for the submit
    // button below, without stretching when the content is short.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        form.notice?.let { notice ->
            Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                Text(notice)
            }
        }

        // Free-text entry, voice input and parsing all appear only when the options enable text.
        if (options.textEnabled) {
            TextArea(
                label = "Опишите словами",
                value = fields.text,
                onValue = { text -> viewModel.edit { it.copy(text = text) } },
                placeholder = "Что случилось, когда, где и что уже сделали",
                error = form.errors["incident_text"],
                enabled = enabled,
            )
            Muted("«Вчера пищал котёл в котельной, перезапустил». Разберём в поля ниже — проверьте и запишите.")
            Row(
                horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                VoiceButton(voice, enabled)
                SecondaryButton(
                    text = "Разобрать",
                    onClick = viewModel::parse,
                    enabled = !form.saving,
                    busy = form.parsing,
                )
            }
            // Any voice status message is shown under the buttons.
            voiceState.message?.let { Muted(it) }
        }

        // The key, such as "incident_title", indexes both form.errors and form.hints for that
        // field.
        Input(viewModel, form, "Что случилось", "incident_title", fields.title) { f, v -> f.copy(title = v) }
        Input(
            viewModel, form,
            "Когда: 2019, 05.2019 или 17.05.2019",
            "incident_occurred",
            fields.occurred,
        ) { f, v -> f.copy(occurred = v) }

        // A picker is hidden entirely when its option list is empty.
        if (options.places.isNotEmpty()) {
            // Maps the selected id to its title. If no option's id equals fields.locationId, the
            // field shows an empty string.
            val place = options.places.find { it.id == fields.locationId }?.title ?: ""
            PickerField("Где", place, { viewModel.openPicker(IncidentPicker.Place) },
                error = form.errors["incident_location"], enabled = enabled)
            DraftNotes(form.hints["incident_location"], QUOTE)
        }
        if (options.assets.isNotEmpty()) {
            val asset = options.assets.find { it.id == fields.assetId }?.title ?: ""
            PickerField("Оборудование", asset, { viewModel.openPicker(IncidentPicker.Asset) },
                error = form.errors["incident_asset"], enabled = enabled)
            DraftNotes(form.hints["incident_asset"], QUOTE)
        }

        Input(
            viewModel, form,
            "Что случилось и что уже сделали",
            "incident_description",
            fields.description,
            multiline = true,
        ) { f, v -> f.copy(description = v) }
    }

    PrimaryButton(
        text = "Записать случай",
        onClick = viewModel::submit,
        enabled = !form.parsing,
        busy = form.saving,
    )

    // Only one sheet can be open at a time, and a null picker shows none. The synthetic "none"
    // item is prepended so the user can clear the choice, and selected marks the current id.
    when (form.picking) {
        IncidentPicker.Place -> PickerSheet(
            items = listOf(NO_PLACE) + options.places,
            onPick = viewModel::pick,
            onDismiss = viewModel::closePicker,
            selected = fields.locationId,
        )
        IncidentPicker.Asset -> PickerSheet(
            items = listOf(NO_ASSET) + options.assets,
            onPick = viewModel::pick,
            onDismiss = viewModel::closePicker,
            selected = fields.assetId,
        )
        null -> Unit
    }
}

/**
 * Wraps DraftInput for one field. The same key selects the hint and the error. The change lambda
 * writes the new text into a copy of the fields inside viewModel.edit.
 */
@Composable
private fun Input(
    viewModel: IncidentFormViewModel,
    form: IncidentFormState,
    label: String,
    key: String,
    value: String,
    multiline: Boolean = false,
    change: (IncidentFields, String) -> IncidentFields,
) {
    DraftInput(
        label = label,
        value = value,
        onValue = { text -> viewModel.edit { change(it, text) } },
        field = form.hints[key],
        quotePrefix = QUOTE,
        error = form.errors[key],
        multiline = multiline,
        enabled = !form.busy,
    )
}

/**
 * Secondary-coloured body text for the parsing example and voice messages.
 */
@Composable
private fun Muted(text: String) {
    Text(
        text = text,
        color = Dpp.colors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
