/*
 * Shows a form for changing a reminder's due date and repeat interval. It reads two flows from the
 * view model: the options, which are loaded, and the form state. The options decide the screen: a
 * progress indicator while loading, an error banner with retry on failure, and the form once
 * ready. Each input and button sends its event back to the model, and the model's state then
 * drives what the form shows. The interval sheet appears only while the state's picking flag is
 * set.
 */
package tech.dorvinix.dpp.reminders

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
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.TextInput

@Composable
fun ReminderEditScreen(
    model: ReminderEditViewModel,
    back: BackLink,
    nav: NavBar,
) {
    // Collection pauses while the lifecycle is below started, so a screen in the background does
    // not keep reading these flows.
    val options by model.options.collectAsStateWithLifecycle()
    val uiState by model.state.collectAsStateWithLifecycle()

    KitScreen(header = Header(back = back, title = REMINDER_EDIT_WORD), nav = nav) {
        // Binding the delegated property to a local value lets the Failed and Ready branches
        // smart-cast it.
        when (val loaded = options) {
            Load.Loading -> Progress("Загружаю напоминание…")
            is Load.Failed -> ErrorBanner(
                text = loaded.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = remember(model) { model::retry },
            )

            is Load.Ready -> {
                // Saving disables the inputs, but the save button only shows busy and keeps its
                // click handler.
                val editable = !uiState.saving
                // A blank or empty title shows no heading at all.
                loaded.value.title.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = Dpp.colors.textPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The polite live region makes screen readers announce a new notice without
                // cutting off current speech.
                uiState.notice?.let {
                    Block(
                        tone = BlockTone.Warning,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    ) { Text(it) }
                }

                // remember(model) keeps the same callback across recompositions, and errors are
                // looked up by the key reminder_due.
                TextInput(
                    label = "Когда, ДД.ММ.ГГГГ",
                    value = uiState.fields.due,
                    onValue = remember(model) { { value -> model.edit { copy(due = value) } } },
                    error = uiState.errors["reminder_due"],
                    enabled = editable,
                )
                // An interval id that matches no option, such as none chosen yet, shows an empty
                // field.
                val interval = loaded.value.intervals.find { it.id == uiState.fields.interval }?.title.orEmpty()
                PickerField(
                    label = "Повторять",
                    value = interval,
                    onClick = remember(model) { model::openPicker },
                    error = uiState.errors["reminder_interval"],
                    enabled = editable,
                )
                PrimaryButton(
                    text = "Сохранить срок",
                    onClick = remember(model) { model::save },
                    busy = uiState.saving,
                )

                if (uiState.picking) {
                    PickerSheet(
                        items = loaded.value.intervals,
                        onPick = remember(model) { model::pick },
                        onDismiss = remember(model) { model::closePicker },
                        selected = uiState.fields.interval,
                    )
                }
            }
        }
    }
}

/**
 * Used as the header title of this screen.
 */
const val REMINDER_EDIT_WORD = "Изменить срок"
