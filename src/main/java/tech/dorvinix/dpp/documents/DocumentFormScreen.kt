/*
 * Renders a document upload form driven by DocumentFormViewModel. The view model's options load
 * state picks what is shown: a progress indicator, an error banner with retry, or the form. The
 * form shows state.fields, sends every edit back through model.edit as a modified copy, and looks
 * up each field's error by a string key in state.errors. Type and link choices use a picker sheet
 * opened by openPicker and driven by state.picking. A chosen file is read on the IO dispatcher and
 * then passed to pickFile.
 */
package tech.dorvinix.dpp.documents

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.capture.picked
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.BlockTone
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

/**
 * Загрузка документа: тип, название, даты, привязка и файл.
 */
@Composable
fun DocumentFormScreen(
    viewModel: DocumentFormViewModel,
    back: BackLink?,
    nav: NavBar?,
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // STARTED.
    val options by viewModel.options.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()

    KitScreen(
        header = Header(back = back, title = "Загрузить документ"),
        nav = nav,
    ) {
        // Binding options to current allows smart casts to Failed and Ready, because a delegated
        // property cannot be smart-cast.
        when (val current = options) {
            Load.Loading -> Progress(text = "Загружаю форму…")
            is Load.Failed -> ErrorBanner(
                text = current.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> Form(viewModel, state, current.value)
        }
    }
}

/**
 * Form is an extension on ColumnScope so its inner Column can use weight within the KitScreen
 * content.
 */
@Composable
private fun ColumnScope.Form(
    model: DocumentFormViewModel,
    state: DocumentFormState,
    documents: Documents,
) {
    val fields = state.fields
    // While saving is true, every field and picker is disabled.
    val enabled = !state.saving

    // Выбранный файл читается в фоне и затем передаётся в vm
    val context = LocalContext.current
    val resolver = context.contentResolver
    val pickScope = rememberCoroutineScope()
    // OpenDocument returns a null uri when the user cancels, so the callback exits without
    // touching the view model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The scope belongs to the composition, so leaving the screen mid-read cancels the job and
        // pickFile is not called.
        pickScope.launch {
            // Reading from the content resolver may block, so it runs on IO, and pickFile then
            // runs back on the scope's dispatcher.
            val item = withContext(Dispatchers.IO) { resolver.picked(uri, "Документ") }
            model.pickFile(item)
        }
    }

    // The same list feeds both the field's displayed title and the type sheet, so they stay
    // consistent.
    val typeItems = documents.typeOptions.map { PickerItem(id = it.value, title = it.label) }
    val linkItems = documents.linkItems()

    // weight with fill = false lets the scrolling column take at most the leftover height, which
    // keeps the button below it on screen.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        // A polite live region lets accessibility services announce a new notice without
        // interrupting.
        state.notice?.let { notice ->
            Block(
                tone = BlockTone.Warning,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                Text(notice)
            }
        }

        // If fields.type matches no option, for example an empty value, the field shows an empty
        // string.
        PickerField(
            label = "Что за документ",
            value = typeItems.firstOrNull { it.id == fields.type }?.title.orEmpty(),
            error = state.errors["document_type"],
            enabled = enabled,
            onClick = { model.openPicker(DocumentPicker.Type) },
        )
        TextInput(
            label = "Название",
            value = fields.title,
            error = state.errors["document_title"],
            enabled = enabled,
            onValue = { value -> model.edit { copy(title = value) } },
        )
        TextInput(
            label = "Когда выдан, ДД.ММ.ГГГГ",
            value = fields.issued,
            error = state.errors["document_issued"],
            enabled = enabled,
            onValue = { value -> model.edit { copy(issued = value) } },
        )
        TextInput(
            label = "Действует до, ДД.ММ.ГГГГ",
            value = fields.valid,
            error = state.errors["document_valid"],
            enabled = enabled,
            onValue = { value -> model.edit { copy(valid = value) } },
        )
        // The link field is rendered only when documents.link is null.
        if (documents.link == null) {
            // The isNotEmpty check keeps an item with an empty id from being shown as a selection,
            // even when fields.link is also empty.
            PickerField(
                label = "К чему относится",
                value = linkItems.firstOrNull { it.id == fields.link && it.id.isNotEmpty() }?.title.orEmpty(),
                error = state.errors["document_link"],
                enabled = enabled,
                onClick = { model.openPicker(DocumentPicker.Link) },
            )
        }
        PickerField(
            label = "Файл: PDF или снимок до 25 МБ",
            value = state.fileName.orEmpty(),
            error = state.errors["document_file"],
            enabled = enabled,
            onClick = { picker.launch(arrayOf("application/pdf", "image/*")) },
        )
    }

    PrimaryButton(
        text = "Загрузить документ",
        busy = state.saving,
        onClick = model::submit,
    )

    // Both sheets call the same pick with only the id, so the view model decides which field to
    // fill.
    when (state.picking) {
        DocumentPicker.Type -> PickerSheet(
            items = typeItems,
            selected = fields.type,
            onPick = { chosen -> model.pick(chosen.id) },
            onDismiss = model::closePicker,
        )
        DocumentPicker.Link -> PickerSheet(
            items = linkItems,
            selected = fields.link,
            onPick = { chosen -> model.pick(chosen.id) },
            onDismiss = model::closePicker,
        )
        // A null picking value shows no sheet.
        null -> Unit
    }
}
