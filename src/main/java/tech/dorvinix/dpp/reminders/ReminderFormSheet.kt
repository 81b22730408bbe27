/*
 * Shows the create-reminder form as a modal bottom sheet, driven by the form state `f` and the
 * view model `vm`. While `f.picking` names a picker, a `PickerSheet` takes the place of the form:
 * a choice goes to `vm.pick` and dismissal goes to `vm.closePicker`. Each text edit goes through
 * `vm.edit` as a copy of `f.fields`. Errors are looked up per field in `f.errors`, and `f.saving`
 * locks the inputs.
 */
package tech.dorvinix.dpp.reminders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.TextInput

/**
 * The fixed first entry of the asset picker, which lets the user choose no equipment.
 */
private val NO_ASSET = PickerItem("", "Без оборудования")

/** Форма создания напоминания; поле оборудования скрыто, если [forAsset]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderFormSheet(
    vm: RemindersViewModel,
    f: ReminderCreateForm,
    reminders: Wire.Reminders,
    forAsset: Boolean,
) {
    val intervalItems = reminders.intervalOptions.map { PickerItem(it.value, it.label) }
    // Server options with an empty value are dropped, so `NO_ASSET` is the only entry with an
    // empty id.
    val assetItems = listOf(NO_ASSET) +
        reminders.assetOptions.filter { it.value.isNotEmpty() }.map { PickerItem(it.value, it.label) }

    val picking = f.picking
    // The early return means the form sheet is not composed at all while a picker is open. Closing
    // the picker brings the form back with its current field values.
    if (picking == ReminderPicker.Interval) {
        PickerSheet(intervalItems, vm::pick, vm::closePicker, f.fields.interval)
        return
    }
    if (picking == ReminderPicker.Asset) {
        PickerSheet(assetItems, vm::pick, vm::closePicker, f.fields.assetId)
        return
    }

    // Shared by the inputs and the cancel link, so nothing can be edited while a save is running.
    val enabled = !f.saving
    ModalBottomSheet(
        onDismissRequest = vm::closeCreate,
        containerColor = Dpp.colors.background,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DppSpace.s4)
                .padding(bottom = DppSpace.s6),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
        ) {
            Text("Новое напоминание", color = Dpp.colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            // The polite live region lets screen readers announce a new notice without
            // interrupting.
            f.notice?.let {
                Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
            }
            TextInput("Что делать", f.fields.title, { v -> vm.edit { it.copy(title = v) } }, error = f.errors["reminder_title"], enabled = enabled)
            TextInput("Когда, ДД.ММ.ГГГГ", f.fields.due, { v -> vm.edit { it.copy(due = v) } }, error = f.errors["reminder_due"], enabled = enabled)
            // The field shows the label of the matching option, or blank when `f.fields.interval`
            // matches none.
            PickerField("Повторять", intervalItems.firstOrNull { it.id == f.fields.interval }?.title.orEmpty(), { vm.openPicker(ReminderPicker.Interval) }, error = f.errors["reminder_interval"], enabled = enabled)
            if (!forAsset) {
                PickerField("Оборудование", assetItems.firstOrNull { it.id == f.fields.assetId }?.title.orEmpty(), { vm.openPicker(ReminderPicker.Asset) }, error = f.errors["reminder_asset"], enabled = enabled)
            }
            PrimaryButton("Напоминать", vm::create, busy = f.saving)
            LinkButton("Отмена", vm::closeCreate, enabled = enabled)
        }
    }
}
