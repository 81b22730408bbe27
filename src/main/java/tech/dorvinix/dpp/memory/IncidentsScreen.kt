/*
 * Draws the incident list in Compose from two view-model flows: the loaded list (Loading, Failed
 * or Ready) and a separate UI state that holds the notice, the pending delete and the open resolve
 * form. A Ready list becomes a lazy column of IncidentRow cards, each with a meta line built by
 * meta. Below the list sit an add button and, while a resolve form exists, ResolveSheet. Every
 * edit, pick, save and delete goes back to IncidentsViewModel through its methods. The composables
 * keep no form values themselves, and row actions lock while a delete or resolve is pending.
 */
package tech.dorvinix.dpp.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.asset.partialDateText
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Eyebrow
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextArea
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.ui.kit.metaLine

@Composable
fun IncidentsScreen(
    viewModel: IncidentsViewModel,
    /** True when the list belongs to a single asset; false for the incidents of the whole home. */
    forAsset: Boolean,
    back: BackLink?,
    nav: NavBar?,
    onAdd: () -> Unit,
    onOpenAsset: (String) -> Unit,
    onOpenPlace: (String) -> Unit,
    onOpen: (AppScreen) -> Unit,
) {
    // loadState decides which of the three branches is drawn. state carries the notice, the
    // pending delete and the resolve form, which are drawn over a Ready list.
    val loadState by viewModel.incidents.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from the form above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        // The effect fires on the first resume too, so a fetch is requested as soon as the screen
        // appears. Keying on viewModel restarts it only when a different view model is passed.
        viewModel.refresh()
        // Nothing needs undoing on pause, but LifecycleResumeEffect requires its block to end with
        // onPauseOrDispose.
        onPauseOrDispose {}
    }

    KitScreen(
        header = Header(
            back = back,
            title = if (forAsset) "История случаев" else "Случаи",
        ),
        nav = nav,
    ) {
        // Binding to a local val lets the smart cast reach load.title and load.value, which a
        // delegated property would not allow.
        when (val load = loadState) {
            Load.Loading -> Progress("Загружаю случаи…")

            is Load.Failed -> ErrorBanner(
                text = load.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )

            is Load.Ready -> {
                state.notice?.let {
                    // A Polite live region makes screen readers announce the notice when it
                    // appears, without moving focus.
                    Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
                }

                val screen = load.value
                if (screen.items.isEmpty()) {
                    Text(
                        text = if (forAsset) {
                            "С этим оборудованием пока ничего не случалось. Запишете — через год будет видно, повторяется ли это."
                        } else {
                            "Записей пока нет. Сюда попадает то, что случилось в доме: протечка, отключение, поломка — и чем всё кончилось."
                        },
                        style = MaterialTheme.typography.bodyLarge,
                        color = Dpp.colors.textPrimary,
                    )
                } else {
                    // idle is shared by every row, so all row buttons lock while any delete or
                    // resolve is in progress, not only the affected row.
                    val idle = state.deleting == null && state.resolving == null
                    // The asset link is hidden when the list already belongs to one asset.
                    val links = RowLinks(!forAsset, onOpenAsset, onOpenPlace, onOpen)
                    // weight(1f) gives the list the remaining height, which keeps the add button
                    // below it on screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // Keys keep row identity stable when items are removed or refetched. Ids
                        // must be unique within the list, or LazyColumn fails.
                        items(screen.items, key = { it.id }) { item ->
                            IncidentRow(item, idle, links, viewModel)
                        }
                    }
                }

                // The add button is drawn for both the empty and the filled Ready list.
                PrimaryButton("Записать случай", onAdd)

                // The sheet exists only while the view model holds a resolve form, and it gets the
                // cause options from the same load.
                state.resolving?.let {
                    ResolveSheet(viewModel, it, screen.causeOptions)
                }
            }
        }
    }
}

@Composable
private fun IncidentRow(
    item: Wire.Incident,
    idle: Boolean,
    links: RowLinks,
    model: IncidentsViewModel,
) {
    val colors = Dpp.colors
    val typography = MaterialTheme.typography

    Block(BlockTone.Subtle) {
        // A null outcome means the incident is open. The same test picks the label of the resolve
        // button below.
        Eyebrow(if (item.outcome == null) "Открыт" else "Закрыт")
        Text(item.title, style = typography.titleLarge, color = colors.textPrimary)

        val linkStyle = TextLinkStyles(
            SpanStyle(color = colors.brand, textDecoration = TextDecoration.Underline),
        )
        // The date, place and asset parts from meta are passed to metaLine together with this
        // brand-coloured, underlined link style.
        Text(metaLine(meta(item, links), linkStyle), style = typography.bodySmall)

        // A blank description is treated like a missing one, so whitespace-only text draws
        // nothing.
        item.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = typography.bodyMedium)
        }
        item.outcome?.let { done ->
            Text("Чем кончилось: ${done.resolution}", style = typography.bodyMedium)
            // The cause line needs non-blank cause text and is prefixed by causeTitle. For
            // example, title "Износ" and text "прокладка" give "Износ: прокладка".
            done.causeText?.takeIf { it.isNotBlank() }?.let {
                Text("${done.causeTitle}: $it", style = typography.bodyMedium)
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(DppSpace.s3)) {
            SecondaryButton(
                text = if (item.outcome == null) "Записать исход" else "Исправить",
                onClick = { model.openResolve(item) },
                enabled = idle,
                wide = false,
            )
            // The share link appears only when shareOf returns a target for this item, and that
            // target is passed to links.open. A null shareLabel leaves the button text empty.
            model.shareOf(item)?.let { share ->
                LinkButton(item.shareLabel.orEmpty(), { links.open(share) }, enabled = idle)
            }
            // The delete goes straight to the view model by id. Like the other actions, it is
            // disabled while anything is pending.
            LinkButton(
                text = "Убрать",
                onClick = { model.delete(item.id) },
                enabled = idle,
                color = colors.textDanger,
            )
        }
    }
}

/**
 * Builds at most three parts, in this order: date, place, asset. The date is always present.
 * listOfNotNull drops a missing location, and drops the asset when it is absent or showAsset is
 * false. An incident with both a place and an asset gives three parts in the home list and two in
 * an asset's list. Ids become strings because the callbacks take String.
 */
private fun meta(item: Wire.Incident, links: RowLinks): List<MetaPart> = listOfNotNull(
    MetaPart(partialDateText(item.occurred)),
    item.location?.let { loc ->
        MetaPart(loc.title) { links.place(loc.id.toString()) }
    },
    item.asset?.takeIf { links.showAsset }?.let { ref ->
        MetaPart(ref.title) { links.asset(ref.id.toString()) }
    },
)

// Closing an open incident — or amending a recorded outcome.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResolveSheet(model: IncidentsViewModel, form: ResolveForm, options: List<Option>) {
    // The option value becomes the picker id and the label becomes its title. This one list feeds
    // both the picker sheet and the label lookup in the cause field.
    val cause = options.map { PickerItem(it.value, it.label) }
    // While picking, only the picker is composed and the form sheet is skipped by the early
    // return, so the two sheets never show together. The typed values live in form, so they come
    // back when the picker closes.
    if (form.picking) {
        PickerSheet(
            items = cause,
            onPick = model::pickCause,
            onDismiss = model::closeCausePicker,
            selected = form.causeStatus,
        )
        return
    }
    // While saving, every input and the cancel link are disabled, and the save button shows busy
    // instead.
    val idle = !form.saving
    // A swipe or scrim tap calls closeResolve, the same as the cancel link.
    ModalBottomSheet(onDismissRequest = model::closeResolve, containerColor = Dpp.colors.background) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DppSpace.s4)
                .padding(bottom = DppSpace.s6),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(form.title, style = MaterialTheme.typography.titleLarge, color = Dpp.colors.textPrimary)
            // This notice belongs to the form and is separate from the screen-level notice shown
            // above the list.
            form.notice?.let {
                Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
            }

            TextArea(
                label = "Что сделали и чем кончилось",
                value = form.resolution,
                onValue = { value -> model.editResolve { it.copy(resolution = value) } },
                error = form.errors["incident_resolution"],
                enabled = idle,
            )
            PickerField(
                label = "Причина",
                value = cause.firstOrNull { it.id == form.causeStatus }?.title.orEmpty(),
                onClick = model::openCausePicker,
                error = form.errors["incident_cause_status"],
                enabled = idle,
            )
            TextInput(
                label = "В чём была причина",
                value = form.causeText,
                onValue = { value -> model.editResolve { it.copy(causeText = value) } },
                error = form.errors["incident_cause_text"],
                enabled = idle,
            )
            Text(
                "Оставьте пустым, если причина неизвестна.",
                style = MaterialTheme.typography.bodySmall,
                color = Dpp.colors.textSecondary,
            )

            // Saving passes no values, because everything typed has already reached the form
            // through editResolve and pickCause.
            PrimaryButton("Сохранить", onClick = model::resolve, busy = form.saving)
            LinkButton("Отмена", onClick = model::closeResolve, enabled = idle)
        }
    }
}
