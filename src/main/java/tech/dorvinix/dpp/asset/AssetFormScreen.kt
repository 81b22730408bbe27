/*
 * Renders an editable asset form as a Compose screen driven by an AssetFormViewModel. The
 * top-level composable collects the view model's dictionaries and form state, then shows a
 * progress indicator, an error banner with retry, or the form itself. Every edit is handed back to
 * the view model, usually as a `copy` of the fields, and returns to the screen through the state
 * flow. Errors and server-recorded values are looked up per field by snake_case keys. While the
 * state is busy, the inputs are disabled. An open place draft dialog takes precedence over the
 * place picker sheet.
 */
package tech.dorvinix.dpp.asset

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.NewTagInput
import tech.dorvinix.dpp.ui.kit.PhotoField
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TagChips
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.ui.kit.rememberReveal

@Composable
fun AssetFormScreen(
  viewModel: AssetFormViewModel,
  title: String,
  images: ImageCache<Bitmap>,
  back: BackLink?,
  nav: NavBar?,
) {
  // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
  // updates are gathered while the screen is in the background.
  val dictionaries by viewModel.dictionaries.collectAsStateWithLifecycle()
  val state by viewModel.state.collectAsStateWithLifecycle()

  KitScreen(header = Header(back, title = title), nav = nav) {
    // The value is bound to a local because a delegated property cannot be smart-cast, and the
    // Failed and Ready branches need `current.title` and `current.value`.
    when (val current = dictionaries) {
      Load.Loading -> Progress("Загружаю форму…")

      is Load.Failed -> ErrorBanner(
        text = current.title,
        note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
        onRetry = viewModel::retry,
      )

      is Load.Ready ->
        Form(viewModel, state, current.value, images)
    }
  }
}

@Composable
private fun ColumnScope.Form(
  viewModel: AssetFormViewModel,
  state: AssetFormState,
  dictionaries: Dictionaries,
  images: ImageCache<Bitmap>,
) {
  val fields = state.fields

  // weight(1f, fill = false) lets the column shrink to its content but never take more than the
  // space left, so the save button after it stays on screen. Fields that overflow scroll instead.
  Column(
    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
  ) {
    // The block announces itself politely and brings itself into view
    // when the notice appears.
    state.notice?.let { note ->
      Block(
        BlockTone.Warning,
        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
          .bringIntoViewRequester(rememberReveal(note)),
      ) { Text(note) }
    }

    // The input displays the dictionary label for the current kind, and typed text is stored as
    // `kind`. The chips below suggest kinds for that text; tapping one sets `kind` to its slug,
    // and the single current kind is the selected set.
    Input("Вид оборудования", dictionaries.kinds.label(fields.kind), { viewModel.edit { copy(kind = it) } }, "kind", state)
    TagChips(
      tags = dictionaries.kinds.suggest(fields.kind).map { PickerItem(it.slug, it.title) },
      selected = setOf(fields.kind),
      onToggle = { viewModel.edit { copy(kind = it) } },
      enabled = !state.busy,
    )

    Input("Название", fields.title, { viewModel.edit { copy(title = it) } }, "title", state)
    Input("Производитель", fields.manufacturer, { viewModel.edit { copy(manufacturer = it) } }, "manufacturer", state)
    Input("Модель", fields.model, { viewModel.edit { copy(model = it) } }, "model", state)
    Input("Серийный номер", fields.serial, { viewModel.edit { copy(serial = it) } }, "serial", state)

    // The label advertises three accepted precisions: a year, a month and year, or a full date.
    Input("Установлено: 2019, 05.2019 или 17.05.2019", fields.installed, { viewModel.edit { copy(installed = it) } }, "installed", state)
    // The key is snake_case, unlike the Kotlin field, because the errors and recorded maps are
    // keyed by the server's field names.
    Input("Гарантия до, ДД.ММ.ГГГГ", fields.warrantyUntil, { viewModel.edit { copy(warrantyUntil = it) } }, "warranty_until", state)

    // The displayed value is the title of the place whose id equals locationId, or empty when no
    // place matches. Opening the picker only flips view-model state, which later shows the sheet.
    PickerField(
      label = "Место установки",
      value = dictionaries.places.firstOrNull { it.id == fields.locationId }?.title.orEmpty(),
      onClick = viewModel::openPicker,
      error = state.errors["location_id"],
      enabled = !state.busy,
    )
    Recorded(state, "location_id")

    // Tags.
    Text("Теги", style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textSecondary)
    TagChips(
      tags = dictionaries.tags,
      selected = fields.tags,
      onToggle = viewModel::toggleTag,
      enabled = !state.busy,
    )
    // Tag errors appear as a separate danger-coloured line under the chips, because this TagChips
    // call receives no error.
    state.errors["asset_tags"]?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textDanger) }
    Recorded(state, "asset_tags")

    NewTagInput(
      value = fields.newTag,
      onValue = { viewModel.edit { copy(newTag = it) } },
      error = state.errors["asset_new_tag"],
      enabled = !state.busy,
    )

    // Cover photo.
    PhotoField(
      fields.cover,
      state.photos,
      images,
      viewModel::shootCover,
      viewModel::pickCover,
      viewModel::chooseCover,
      thumbUrl = state.recordedCover?.takeIf { it.id == fields.cover }?.thumbUrl,
      uploading = state.uploading,
      error = state.errors["cover_media_id"],
      enabled = !state.busy,
    )
    // The photo's thumbnail comes from recordedCover only while its id equals the current cover,
    // so choosing another photo drops the stale thumbnail.
    Recorded(state, "cover_media_id")
  }

  // The button sits outside the scrolling column so it stays visible. It is disabled while a photo
  // uploads and shows its busy state during submission.
  PrimaryButton(
    text = "Сохранить", onClick = viewModel::submit,
    enabled = !state.uploading, busy = state.busy,
  )

  // An open place draft shows its dialog; otherwise the picker sheet, when open.
  state.draft?.let { draft ->
    PlaceDialog(draft, viewModel)
  } ?: if (state.picking) PickerSheet(
    dictionaries.places,
    { viewModel.pickPlace(it.id) },
    viewModel::closePicker,
    fields.locationId,
    viewModel::startPlace,
  ) else Unit
}

// One text input with its last recorded server value beneath it.
@Composable
private fun Input(
  label: String,
  value: String,
  onValueChange: (String) -> Unit,
  field: String,
  state: AssetFormState,
) {
  // Both the error and the enabled flag come from the shared state, so every input locks together
  // while busy.
  TextInput(label, value, onValueChange, error = state.errors[field], enabled = !state.busy)
  Recorded(state, field)
}

// Shows the value the server last recorded for the field, if any.
@Composable
private fun Recorded(state: AssetFormState, field: String) {
  // When the server has recorded no value for the key, nothing is rendered.
  state.recorded[field]?.let {
    Text(it, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textSecondary)
  }
}

@Composable
private fun PlaceDialog(draft: PlaceDraft, viewModel: AssetFormViewModel) {
  // Dismissing the dialog calls closePicker, the same as Cancel. Add is disabled while the draft
  // is busy, and the draft's error is shown on its title input.
  AlertDialog(
    onDismissRequest = viewModel::closePicker,
    confirmButton = {
      LinkButton("Добавить", viewModel::createPlace, enabled = !draft.busy)
    },
    dismissButton = {
      LinkButton("Отмена", viewModel::closePicker)
    },
    title = { Text("Новое место") },
    containerColor = Dpp.colors.background,
    text = {
      TextInput(
        label = "Название места",
        value = draft.title,
        onValue = viewModel::draftTitle,
        error = draft.error,
      )
    },
  )
}
