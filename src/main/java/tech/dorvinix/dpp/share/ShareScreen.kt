/*
 * Renders the share screen from two view-model flows: a page load state that decides which view
 * appears, and a form state that carries the field values, errors, busy flag, notice and picker
 * visibility. While loading it shows progress, and on failure a banner whose retry calls back into
 * the view model. Once ready it picks the form, the live-link view or the just-issued view by the
 * SharePage variant. Most controls forward user actions to the view model as method references,
 * and the busy flag is passed to them as busy or as disabled. Small private helpers keep the hint,
 * expiry and notice styling the same across views.
 */
package tech.dorvinix.dpp.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ShareBlockChoice
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextArea

/**
 * Share screen: the form for a new link, the live link, or a freshly issued one.
 */
@Composable
internal fun ShareScreen(viewModel: ShareViewModel, back: BackLink?, nav: NavBar?, onAddInfo: () -> Unit) {
    // Both flows are collected only while the lifecycle is at least started, so the screen
    // recomposes whenever either one changes.
    val page by viewModel.page.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()

    // ready is null unless the page is Ready, so Loading, Failed and the Form variant all fall
    // back to the form title and lead in the header.
    val ready = (page as? Load.Ready)?.value
    KitScreen(
        header = when (ready) {
            is SharePage.Live -> Header(back, title = ready.share.title, lead = ready.share.lead)
            is SharePage.Issued -> Header(back, title = ready.share.title, lead = ready.share.lead)
            else -> Header(back, title = FORM_TITLE, lead = FORM_LEAD)
        },
        nav = nav,
    ) {
        when (val value = page) {
            Load.Loading -> Progress("Загружаю форму…")

            is Load.Failed -> ErrorBanner(
                text = value.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )

            is Load.Ready -> {
                // The notice sits above every ready variant, and Notice draws nothing when it is
                // null.
                Notice(state.notice)

                when (val content = value.value) {
                    is SharePage.Form -> Form(
                        scope = this,
                        viewModel = viewModel,
                        state = state,
                        form = content,
                    )

                    is SharePage.Live -> Live(viewModel, state, content.share)

                    is SharePage.Issued -> Issued(viewModel, state, content, onAddInfo)
                }
            }
        }
    }
}

@Composable
private fun Form(
    scope: ColumnScope,
    viewModel: ShareViewModel,
    state: ShareFormState,
    form: SharePage.Form,
) {
    val busy = state.busy
    // The picker items are built from the TTL options on each composition and shared by the field
    // label lookup and the sheet, so item ids are the option value strings.
    val ttlItems = form.ttlOptions.map { PickerItem(it.value, it.label) }

    // The form fields scroll; the submit button stays below them.
    Column(
        modifier = with(scope) { Modifier.weight(1f, fill = false) }
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        // The prior text is shown in a subtle block only when the form carries one.
        val prior = form.prior
        if (prior != null) {
            Block(BlockTone.Subtle) { Text(prior) }
        }

        Text("Что увидит мастер", style = MaterialTheme.typography.titleMedium, color = Dpp.colors.textPrimary)

        // Errors are looked up by key, and a missing key means that field has no error to show.
        val inlineError = state.errors["share_blocks"]
        if (inlineError != null) {
            Block(BlockTone.Danger) { Text(inlineError) }
        }

        for (block in form.blocks) {
            BlockRow(
                block = block,
                checked = block.value in state.fields.blocks && !block.empty,
                enabled = !busy,
                onToggle = viewModel::toggle,
            )
        }

        TextArea(
            label = "Вопрос мастеру",
            value = state.fields.question,
            onValue = viewModel::editQuestion,
            error = state.errors["share_question"],
            placeholder = "Необязательно. Мастер увидит его первым.",
            enabled = !busy,
        )

        // ttlDays is turned into a string to match an item id, so 7 matches the item with id "7".
        // If no option matches, the field shows an empty string.
        val current = ttlItems.firstOrNull { it.id == state.fields.ttlDays.toString() }?.title.orEmpty()
        PickerField(
            label = "Доступ открыт",
            value = current,
            onClick = viewModel::openTtl,
            error = state.errors["share_ttl"],
            enabled = !busy,
        )
    }

    // The submit button sits outside the scrolling column, so it stays visible below the fields.
    PrimaryButton(text = "Отправить", onClick = viewModel::submit, busy = busy)

    // The sheet is shown only while state.picking is set, and both picking and dismissing are
    // handed to the view model.
    if (state.picking) {
        PickerSheet(
            items = ttlItems,
            selected = state.fields.ttlDays.toString(),
            onPick = viewModel::pickTtl,
            onDismiss = viewModel::closeTtl,
        )
    }
}

@Composable
private fun Live(viewModel: ShareViewModel, state: ShareFormState, share: Wire.Share) {
    // The live view shows no address, only this hint, the expiry, and the revoke and renew
    // actions.
    Hint("Адрес показан при создании и больше не восстанавливается.")
    Until(share)
    SecondaryButton(text = "Отозвать", onClick = viewModel::revoke, busy = state.busy)
    PrimaryButton(text = "Новая ссылка", onClick = viewModel::renew, busy = state.busy)
}

@Composable
private fun Issued(
    viewModel: ShareViewModel,
    state: ShareFormState,
    issued: SharePage.Issued,
    onAddInfo: () -> Unit,
) {
    // The address is shown once; the live region announces it.
    Block(
        tone = BlockTone.Success,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text("Адрес для мастера")
        Text(issued.url, style = MaterialTheme.typography.bodyLarge)
    }

    Hint("Отправьте мастеру: адрес показывается один раз.")

    // This button takes enabled rather than busy, so during a request it is disabled instead of
    // being drawn as busy.
    PrimaryButton(text = "Поделиться", onClick = viewModel::share, enabled = !state.busy)

    Until(issued.share)

    SecondaryButton(text = "Отозвать", onClick = viewModel::revoke, busy = state.busy)

    LinkButton(text = "Добавить информацию", onClick = onAddInfo, enabled = !state.busy)
}

@Composable
private fun BlockRow(
    block: ShareBlockChoice,
    checked: Boolean,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    // A row accepts input only when the form is idle and the block is not empty.
    val selectable = enabled && !block.empty
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DppSize.touch)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                enabled = selectable,
                onValueChange = { onToggle(block.value) },
            ),
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the checkbox display-only, so a tap is handled once, by
        // the row.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = selectable,
            colors = CheckboxDefaults.colors(checkedColor = Dpp.colors.brand),
        )
        Column {
            Text(block.label, style = MaterialTheme.typography.bodyLarge, color = Dpp.colors.textPrimary)
            // An empty block is still listed, but cannot be selected.
            Hint(block.meta)
        }
    }
}

@Composable
private fun Until(share: Wire.Share) {
    Hint("Доступ до ${share.untilLabel}")
}

@Composable
private fun Notice(text: String?) {
    // The warning block is a polite live region, so accessibility services announce a new notice
    // without moving focus.
    if (text != null) {
        Block(
            tone = BlockTone.Warning,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Text(text)
        }
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textSecondary)
}

/**
 * The header shows this title and the lead below whenever no live or issued share is ready.
 */
private const val FORM_TITLE = "Мастеру хватит контекста?"

private const val FORM_LEAD =
    "Отметьте, что мастер увидит по ссылке. Он не входит в приложение и ничего не меняет."
