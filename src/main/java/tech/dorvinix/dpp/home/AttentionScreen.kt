/*
 * Renders a property's attention list from two view-model flows: `attention` supplies the loaded
 * data and `state` supplies the notice and the action in progress. Each resume asks the view model
 * to refresh. The load state picks one of three views: a spinner, an error banner with retry, or
 * the ready content. Ready content shows an optional notice, then either an empty message or a
 * lazy list of up to four headed groups. Reminder groups share one `RowActions`, and link groups
 * open whatever screen each link resolves to.
 */
package tech.dorvinix.dpp.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AttentionLink
import tech.dorvinix.dpp.reminders.ReminderRow
import tech.dorvinix.dpp.reminders.RowActions
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress

/**
 * Lists what needs attention for a property: overdue and upcoming reminders,
 * open incidents and expiring warranties.
 *
 * - The view model's notice is shown in a polite live region so it is
 *   announced when it appears.
 * - Row actions (done, snooze, disable, open asset) are passed to each row.
 */
@Composable
fun AttentionScreen(
    viewModel: AttentionViewModel,
    propertyId: String,
    back: BackLink?,
    nav: NavBar?,
    onDone: (String) -> Unit,
    onOpen: (AppScreen) -> Unit,
) {
    val data by viewModel.attention.collectAsStateWithLifecycle()
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the view model, so `refresh` runs on every resume, including the first one. The
    // pause or dispose callback is required by the API and is left empty because there is nothing
    // to undo.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        onPauseOrDispose {}
    }
    // Only a ready load supplies a lead. While loading or after a failure, `orEmpty` gives an
    // empty lead, so the header can still be built.
    val lead = (data as? Load.Ready)?.value?.lead.orEmpty()
    KitScreen(
        header = Header(title = "Требует внимания", lead = lead, back = back),
        nav = nav,
    ) {
        when (val d = data) {
            Load.Loading -> Progress("Загружаю…")
            is Load.Failed -> ErrorBanner(
                text = d.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                // The notice appears only with ready data; a null notice shows no block.
                ui.notice?.let { notice ->
                    Block(
                        tone = BlockTone.Warning,
                        modifier = Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                    ) {
                        Text(notice)
                    }
                }
                // When the value's own `isEmpty` is true, a single line of text replaces the whole
                // list.
                if (d.value.isEmpty()) {
                    Text(
                        "Сейчас ничего не требует решения.",
                        color = Dpp.colors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    // The arguments are positional. The first is true only while `ui.acting` is
                    // null, meaning no action is in progress. Asset opening wraps the id in
                    // `AppScreen.Asset` with this screen's `propertyId`.
                    val actions = RowActions(
                        ui.acting == null,
                        d.value.snoozeOptions,
                        { onOpen(AppScreen.Asset(propertyId, it)) },
                        onDone,
                        null,
                        viewModel::snooze,
                        viewModel::disable,
                    )
                    // `weight(1f)` gives the list the height left over in the enclosing column.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // The call order fixes the section order, and a group with no entries adds
                        // no items at all.
                        reminders("Просрочено", d.value.overdue, actions)
                        reminders("Скоро", d.value.soon, actions)
                        // `screen(propertyId)` may return null; clicking such a link then does
                        // nothing.
                        links("Открытые случаи", d.value.incidents) {
                            it.screen(propertyId)?.let { target -> onOpen(target) }
                        }
                        links("Гарантия заканчивается", d.value.warranties) {
                            it.screen(propertyId)?.let { target -> onOpen(target) }
                        }
                    }
                }
            }
        }
    }
}

/** A heading followed by reminder rows keyed by reminder id; nothing when empty. */
private fun LazyListScope.reminders(
    heading: String,
    entries: List<Wire.Reminder>,
    actions: RowActions,
) {
    if (entries.isEmpty()) return
    // The heading text is used as an item key, so it must differ from the other headings and from
    // every reminder id, because LazyColumn keys must be unique.
    item(key = heading) { GroupHeading(heading) }
    items(entries, key = { it.id }) { reminder ->
        ReminderRow(reminder, actions)
    }
}

/**
 * Adds a heading and a card for each link, or nothing when the list is empty. Each card's meta
 * strings are wrapped in `MetaPart`.
 */
private fun LazyListScope.links(
    heading: String,
    entries: List<AttentionLink>,
    open: (AttentionLink) -> Unit,
) {
    if (entries.isEmpty()) return
    item(key = heading) { GroupHeading(heading) }
    // These items have no key, so LazyColumn tracks them by position.
    items(entries) { link ->
        ListCard(
            title = link.title,
            eyebrow = link.eyebrow,
            meta = link.meta.map { MetaPart(it) },
            onClick = { open(link) },
        )
    }
}

/** Section headings are marked as headings for accessibility services. */
@Composable
private fun GroupHeading(text: String) {
    Text(
        text,
        color = Dpp.colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { heading() },
    )
}
