/*
 * Renders the merge flow for one card from two state flows on the view model. The load state
 * chooses between a spinner, an error banner with retry, and the merge content. The action state
 * holds the picked card, a busy flag, failure text and whether the picker sheet is open. Every tap
 * is forwarded to the model, and the screen redraws from whatever the flows emit next. Suggested
 * candidates merge with one button, while other cards are chosen in the sheet and then merged with
 * a separate button.
 */
package tech.dorvinix.dpp.asset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/** Merge two cards into one. */
@Composable
fun MergeScreen(model: MergeViewModel, link: BackLink, bar: NavBar) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so
    // updates pause while the screen is in the background.
    val load by model.state.collectAsStateWithLifecycle()
    val action by model.action.collectAsStateWithLifecycle()
    // ready is null for Loading and Failed, so subject below is empty and the eyebrow shows only
    // the generic word.
    val ready = (load as? Load.Ready)?.value

    // The title needs the loaded card; until it lands the header stays generic.
    val subject = ready?.title.orEmpty()
    KitScreen(
        Header(
            back = link,
            eyebrow = if (subject.isEmpty()) "Объединение" else "$subject · Объединение",
            title = "Объединить карточки",
            lead = "Выбранная карточка останется, а «$subject» исчезнет — всё с ней " +
                "переедет туда. Объединение отменяется, если ошиблись. Теги обеих " +
                "карточек объединятся.",
        ),
        nav = bar,
    ) {
        // Binding load to a local val lets the branches smart-cast to Failed and Ready, which a
        // delegated property does not allow.
        when (val state = load) {
            Load.Loading -> Progress("Загружаю карточки…")
            is Load.Failed -> ErrorBanner(
                text = state.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = remember(model) { model::retry },
            )
            is Load.Ready -> {
                val data = state.value
                Column(
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
                ) {
                    // Suggested matches, each merged with one tap.
                    for (candidate in data.candidates) {
                        Block(BlockTone.Subtle) {
                            Text(candidate.title, style = MaterialTheme.typography.titleMedium)
                            candidate.place?.let {
                                Text(it, style = MaterialTheme.typography.bodyMedium)
                            }
                            SecondaryButton(
                                text = "Это оно",
                                onClick = { model.mergeCandidate(candidate.id.toString()) },
                                busy = action.busy,
                            )
                        }
                    }

                    if (data.others.isNotEmpty()) {
                        // If action.picked is null or matches no card in others, picked is null
                        // and the field shows an empty value.
                        val picked = data.others.firstOrNull { it.id == action.picked }
                        PickerField(
                            label = "Другая карточка объекта",
                            value = picked?.title.orEmpty(),
                            onClick = remember(model) { model::openList },
                            enabled = !action.busy,
                        )
                        SecondaryButton(
                            text = "Объединить",
                            onClick = remember(model) { model::mergePicked },
                            enabled = action.picked != null,
                            busy = action.busy,
                        )
                    } else {
                        Text("Объединять не с чем: других карточек в объекте нет.")
                    }

                    // A null failure hides this line entirely.
                    action.failure?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium)
                    }

                    if (data.moving.isNotEmpty()) {
                        // What the merge carries over to the kept card.
                        Text("Что переедет", style = MaterialTheme.typography.titleMedium)
                        for (line in data.moving) {
                            Text(line, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                // The sheet is drawn only while action.picking is true. The field's onClick routes
                // to openList, and dismissing the sheet routes to closeList.
                if (action.picking) {
                    PickerSheet(
                        items = data.others,
                        selected = action.picked,
                        onPick = remember(model) { { model.pick(it.id) } },
                        onDismiss = remember(model) { model::closeList },
                    )
                }
            }
        }
    }
}
