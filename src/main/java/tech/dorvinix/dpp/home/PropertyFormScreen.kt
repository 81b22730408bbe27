/*
 * Shows a form for creating a new object from two lifecycle-aware flows of the view model: the
 * kind list and the form state. While the kinds load it shows progress, on failure an error banner
 * whose retry calls the view model, and once they are ready the form. Field edits, picker opening,
 * picking and submitting all go back to the view model, and the screen redraws from the state it
 * emits.
 */
package tech.dorvinix.dpp.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TextInput

@Composable
fun PropertyFormScreen(viewModel: PropertyFormViewModel, back: BackLink) {
    // The form state is collected even before the kinds are ready, so edits made earlier stay when
    // the form appears.
    val kindsLoad by viewModel.kinds.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()

    KitScreen(
        header = Header(
            back = back,
            eyebrow = "Объекты",
            title = "Новый объект",
            lead = "Название нужно, чтобы отличать объекты друг от друга: «Квартира на Ленина», «Дача».",
        ),
    ) {
        // Binding the delegated value to a local lets `when` smart-cast it to Failed or Ready.
        when (val load = kindsLoad) {
            Load.Loading -> Progress("Загружаю форму…")
            is Load.Failed -> ErrorBanner(
                text = load.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            // `this` is KitScreen's ColumnScope, needed to weight the form.
            is Load.Ready -> Form(viewModel, state, load.value)
        }
    }
}

// The receiver is the screen's ColumnScope, so the scrollable fields can take the remaining
// height with `weight` while the primary action stays below them.
@Composable
private fun ColumnScope.Form(
    model: PropertyFormViewModel,
    state: PropertyFormState,
    list: List<PickerItem>,
) {
    val f = state.fields
    // Fields and the picker are disabled while saving so input cannot change the data being
    // submitted.
    val editable = !state.saving

    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        state.notice?.let {
            // A polite live region makes screen readers announce the notice when it appears
            // without interrupting current speech.
            Block(tone = BlockTone.Warning, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                Text(it)
            }
        }

        PickerField(
            label = "Тип объекта",
            value = list.firstOrNull { item -> item.id == f.kind }?.title ?: "",
            onClick = model::openPicker,
            error = state.errors["kind"],
            enabled = editable,
        )

        TextInput(
            label = "Название",
            value = f.title,
            onValue = { v -> model.edit { copy(title = v) } },
            error = state.errors["title"],
            enabled = editable,
        )

        TextInput(
            label = "Адрес (можно позже)",
            value = f.address,
            onValue = { v -> model.edit { copy(address = v) } },
            error = state.errors["address"],
            enabled = editable,
        )
    }

    // Placed outside the scrolling column, so the button stays visible below the fields.
    PrimaryButton(
        text = "Завести объект",
        onClick = model::submit,
        busy = state.saving,
    )

    // The sheet exists only while the state says a pick is in progress.
    if (state.picking) {
        PickerSheet(
            items = list,
            selected = f.kind,
            onPick = { item -> model.pick(item.id) },
            onDismiss = model::closePicker,
        )
    }
}
