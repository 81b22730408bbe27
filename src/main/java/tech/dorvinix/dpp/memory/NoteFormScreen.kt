/*
 * Shows a form for recording a note. It waits for the view model's options to load and shows
 * progress, an error banner with retry, or the form once they are ready. The form draws everything
 * from one NoteFormState snapshot: field values, per-field errors, the saving and uploading flags
 * and which picker is open. It keeps no local copies and sends every edit back through
 * viewModel.edit or the picker and photo callbacks. Voice input goes through a separate
 * VoiceViewModel, whose message appears under the voice button.
 */
package tech.dorvinix.dpp.memory

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.NotePhotoOption
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PhotoField
import tech.dorvinix.dpp.ui.kit.PhotoOption
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TextArea
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.ui.kit.rememberReveal
import tech.dorvinix.dpp.voice.VoiceButton
import tech.dorvinix.dpp.voice.VoiceViewModel

@Composable
fun NoteFormScreen(viewModel: NoteFormViewModel, voice: VoiceViewModel, images: ImageCache<Bitmap>, back: BackLink?, nav: NavBar?) {
    // options decides which branch is shown; state is only read once options are ready and is
    // passed to the form as a whole.
    val options by viewModel.options.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    KitScreen(Header(back, title = "Записать в «Важно знать»"), nav = nav) {
        // Binding the value to now lets the Failed and Ready branches smart-cast and read title
        // and value.
        when (val now = options) {
            Load.Loading -> Progress("Загружаю форму…")
            is Load.Failed -> ErrorBanner(now.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> Form(viewModel, voice, images, state, now.value)
        }
    }
}

@Composable
private fun ColumnScope.Form(
    viewModel: NoteFormViewModel,
    voice: VoiceViewModel,
    images: ImageCache<Bitmap>,
    state: NoteFormState,
    options: NoteOptions,
) {
    val form = state.fields
    // While saving, the inputs are disabled, but the submit button below is gated on uploading
    // instead.
    val enabled = !state.saving
    val voiceState by voice.state.collectAsStateWithLifecycle()
    // Keyed on the photo list, so the mapping only reruns when the list changes. Ids become
    // strings because PhotoOption takes string ids.
    val photos = remember(options.photos) {
        options.photos.map { PhotoOption(it.id.toString(), photoLabel(it), it.thumbUrl) }
    }
    // weight(1f, false) lets the scrolling column take at most the remaining height without
    // forcing it to fill. This keeps the submit button outside the scroll area and visible.
    Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(DppSpace.s3)) {
        // The polite live region makes accessibility services announce a new notice. The reveal
        // requester is keyed to the notice text.
        state.notice?.let { notice ->
            Block(
                BlockTone.Warning,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite }.bringIntoViewRequester(rememberReveal(notice)),
            ) { Text(notice) }
        }
        TextInput(
            label = "Что важно знать",
            value = form.title,
            onValue = { value -> viewModel.edit { it.copy(title = value) } },
            error = state.errors["note_title"],
            enabled = enabled,
        )
        TextArea(
            label = "Подробности",
            value = form.body,
            onValue = { value -> viewModel.edit { it.copy(body = value) } },
            error = state.errors["note_body"],
            enabled = enabled,
        )
        VoiceButton(voice, enabled)
        // Voice messages come from the voice view model, not from the form state.
        voiceState.message?.let { message ->
            Text(message, color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // Shows the title of the place whose id equals locationId, or an empty label when no place
        // matches.
        PickerField("Место", options.places.firstOrNull { it.id == form.locationId }?.title.orEmpty(), { viewModel.openPicker(NotePicker.Place) }, error = state.errors["note_location"], enabled = enabled)
        // The equipment field is hidden entirely when there are no assets to choose from.
        if (options.assets.isNotEmpty()) {
            PickerField("Оборудование", options.assets.firstOrNull { it.id == form.assetId }?.title.orEmpty(), { viewModel.openPicker(NotePicker.Asset) }, error = state.errors["note_asset"], enabled = enabled)
        }
        PhotoField(form.photoId, photos, images, onShot = viewModel::shootPhoto, onFile = viewModel::pickPhoto, onChoose = viewModel::choosePhoto, uploading = state.uploading, error = state.errors["note_photo"], enabled = enabled)
    }
    // The button stays enabled while saving and only shows busy, so submit itself must handle
    // repeated taps.
    PrimaryButton("Записать", viewModel::submit, enabled = !state.uploading, busy = state.saving)
    // A null picker means no sheet is open; pick and closePicker are expected to change picking
    // back.
    when (state.picking) {
        // The clearing entry goes first, and the current id is passed so the sheet can mark the
        // selected item.
        NotePicker.Place -> PickerSheet(listOf(noPlace) + options.places, { item -> viewModel.pick(item.id) }, viewModel::closePicker, form.locationId)
        NotePicker.Asset -> PickerSheet(listOf(noAsset) + options.assets, { item -> viewModel.pick(item.id) }, viewModel::closePicker, form.assetId)
        null -> Unit
    }
}

private fun photoLabel(photo: NotePhotoOption): String =
    "Фото от ${photoTime.format(photo.uploadedAt)}"

/**
 * Formats uploadedAt in the device's time zone as day.month.year, hour:minute.
 */
private val photoTime = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm").withZone(ZoneId.systemDefault())

// Picker entries that clear the current selection.
private val noPlace = PickerItem("", "Без места")

/**
 * Plays the same clearing role for the equipment sheet.
 */
private val noAsset = PickerItem("", "Без оборудования")
