/*
 * Draws the reminders screen from two view-model flows: the loaded reminder data, wrapped in Load,
 * and a transient UI state holding the notice, the running action, the open form and the residents
 * picker flag. RemindersScreen branches on the load state, then stacks the optional notice, the
 * defaults button, the residents picker, the list or its empty text, the create button and the
 * form sheet. One RowActions value carries the callbacks and the enabled flag to every
 * ReminderRow. Private helpers map a reminder's state to an eyebrow word and block tone, and build
 * its meta line.
 */
package tech.dorvinix.dpp.reminders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ReminderState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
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
import tech.dorvinix.dpp.ui.kit.Eyebrow
import tech.dorvinix.dpp.ui.kit.metaLine

/** Экран напоминаний. [forAsset] — экран открыт для одного оборудования:
 * ссылка на оборудование в строках тогда не показывается.
 */
@Composable
fun RemindersScreen(
    viewModel: RemindersViewModel,
    forAsset: Boolean,
    back: BackLink?,
    nav: NavBar?,
    onDone: (String) -> Unit,
    onEdit: (String) -> Unit,
    onOpenAsset: (String) -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // background updates are picked up on return.
    val data by viewModel.reminders.collectAsStateWithLifecycle()
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from the form above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // The resume effect must return an onPauseOrDispose result; there is nothing to undo on
        // pause.
        onPauseOrDispose {}
    }
    KitScreen(
        Header(
            back = back,
            title = "Напоминания",
        ),
        nav = nav,
    ) {
        // Binding the delegated state to a local val lets the is-checks smart-cast it inside each
        // branch.
        when (val current = data) {
            Load.Loading -> Progress("Загружаю напоминания…")
            is Load.Failed -> ErrorBanner(
                text = current.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                (ui.notice ?: current.value.notice)?.let { notice ->
                    Block(
                        tone = BlockTone.Warning,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    ) { Text(notice) }
                }
                // Every control that starts a change is switched off while an action runs (acting
                // is set) or the form is open (creating is set). This stops a second request from
                // starting before the first one settles.
                val editable = ui.acting == null && ui.creating == null

                // Кнопка видна, только когда есть что добавить.
                if ((current.value.defaults?.count ?: 0) > 0) {
                    // busy is tied only to the "defaults" action; other actions just disable this
                    // button through editable.
                    SecondaryButton(
                        text = "Добавить типовой регламент",
                        onClick = viewModel::applyDefaults,
                        enabled = editable,
                        busy = ui.acting == "defaults",
                    )
                }

                // With no conditions block in the response, the residents question is not shown at
                // all.
                current.value.conditions?.let { conditions ->
                    // Значения нет среди вариантов — показываем «Не выбрано».
                    val selectedLabel = conditions.options
                        .firstOrNull { it.value == conditions.residents }?.label
                        ?: "Не выбрано"
                    PickerField(
                        label = "Сколько человек живёт в доме?",
                        value = selectedLabel,
                        onClick = viewModel::askResidents,
                        enabled = editable,
                    )
                    // The sheet is shown only while ui.askingResidents is true, which askResidents
                    // is expected to set and answerResidents or closeResidents to clear.
                    if (ui.askingResidents) {
                        // Items keep the raw option value as key, and selected is the current
                        // residents value, so the sheet can mark the active choice.
                        PickerSheet(
                            items = conditions.options.map { option ->
                                PickerItem(option.value, option.label)
                            },
                            selected = conditions.residents,
                            onPick = viewModel::answerResidents,
                            onDismiss = viewModel::closeResidents,
                        )
                    }
                }

                // The empty text depends on forAsset: a single piece of equipment gets a short
                // line, and the general list explains what belongs here.
                if (current.value.items.isEmpty()) {
                    Text(
                        if (forAsset) {
                            "Про это оборудование ничего не напоминаем."
                        } else {
                            "Напоминаний пока нет. Сюда попадает то, что делают по сроку: " +
                                "поверка счётчиков, чистка котла, замена фильтров."
                        },
                        style = MaterialTheme.typography.bodyLarge,
                        color = Dpp.colors.textPrimary,
                    )
                } else {
                    // Built once per recomposition and shared by all rows. When forAsset is true,
                    // asset becomes null, so meta() adds no equipment link.
                    val rowActions = RowActions(
                        enabled = editable,
                        snooze = current.value.snoozeOptions,
                        asset = onOpenAsset.takeUnless { forAsset },
                        done = onDone,
                        edit = onEdit,
                        onSnooze = viewModel::snooze,
                        onDisable = viewModel::disable,
                    )
                    // Ленивый список: строки создаются только для видимых напоминаний.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // Keying by id keeps each row's composition tied to its reminder when
                        // refresh reorders or removes items.
                        items(
                            items = current.value.items,
                            key = { it.id },
                        ) { reminder ->
                            ReminderRow(reminder, rowActions)
                        }
                    }
                }

                PrimaryButton(
                    text = "Завести напоминание",
                    onClick = viewModel::openCreate,
                )

                // The sheet gets the whole loaded value and forAsset, so the form can use the same
                // options as the list.
                ui.creating?.let { form ->
                    ReminderFormSheet(viewModel, form, current.value, forAsset)
                }
            }
        }
    }
}

@Composable
fun ReminderRow(
    reminder: Wire.Reminder,
    actions: RowActions,
) {
    val colors = Dpp.colors
    val typography = MaterialTheme.typography
    // A Later reminder gets the Subtle tone and no eyebrow; an Overdue one gets Warning and the
    // word "Просрочено".
    Block(tone = reminder.state.tone()) {
        reminder.state.word()?.let { Eyebrow(it) }
        Text(reminder.title, style = typography.titleLarge, color = colors.textPrimary)
        // The meta parts may end with a clickable asset title, styled as an underlined
        // brand-colored link.
        Text(
            metaLine(
                parts = reminder.meta(actions.asset),
                link = TextLinkStyles(
                    SpanStyle(
                        color = colors.brand,
                        textDecoration = TextDecoration.Underline,
                    ),
                ),
            ),
            style = typography.bodySmall,
        )
        // Пустое или пробельное пояснение не показываем.
        reminder.basis?.takeIf { it.isNotBlank() }?.let { basis ->
            Text(basis, style = typography.bodyMedium)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
        ) {
            // "Выполнено" goes through the screen's onDone callback with the id, not through the
            // view model.
            SecondaryButton(
                text = "Выполнено",
                onClick = { actions.done(reminder.id) },
                enabled = actions.enabled,
                wide = false,
            )
            // Options whose value is not an integer number of days get no button, but they still
            // take up an index. Given options ("7", "Неделю") and ("30", "Месяц"), the buttons
            // read "Отложить неделю" and "Месяц". If the first value cannot be parsed, no button
            // gets the prefix.
            actions.snooze.forEachIndexed { index, option ->
                val days = option.value.toIntOrNull() ?: return@forEachIndexed
                LinkButton(
                    text = snoozeLabel(index, option),
                    onClick = { actions.onSnooze(reminder.id, days) },
                    enabled = actions.enabled,
                )
            }
            // edit is optional in RowActions; the "Изменить срок" link appears only when it is
            // set.
            actions.edit?.let { edit ->
                LinkButton(
                    text = "Изменить срок",
                    onClick = { edit(reminder.id) },
                    enabled = actions.enabled,
                )
            }
            // Disable uses the danger color.
            LinkButton(
                text = "Отключить",
                onClick = { actions.onDisable(reminder.id) },
                enabled = actions.enabled,
                color = colors.textDanger,
            )
        }
    }
}

/** Подписи строки и ссылка на оборудование, если его можно открыть. */
private fun Wire.Reminder.meta(openAsset: ((String) -> Unit)?): List<MetaPart> = buildList {
    // Plain meta strings come first as non-clickable parts, so any asset link is always the last
    // part.
    addAll(meta.map { MetaPart(it) })
    // The link is added only when the reminder has an asset and a callback was passed. The takeIf
    // check does not smart-cast openAsset inside the lambda, hence the safe call. The asset id is
    // passed on as a string.
    asset?.takeIf { openAsset != null }?.let { asset ->
        add(MetaPart(asset.title) { openAsset?.invoke(asset.id.toString()) })
    }
}

/**
 * Only the first option gets the verb: label "Неделю" at index 0 gives "Отложить неделю", and the
 * same label at index 1 stays "Неделю".
 */
private fun snoozeLabel(index: Int, option: Option): String =
    if (index == 0) "Отложить ${option.label.lowercase()}" else option.label

/**
 * Later and Unknown return null, so their rows show no eyebrow line.
 */
private fun ReminderState.word(): String? = when (this) {
    ReminderState.Overdue -> "Просрочено"
    ReminderState.Soon -> "Скоро"
    ReminderState.Done -> "Выполнено"
    ReminderState.Hidden -> "Отложено"
    ReminderState.Later, ReminderState.Unknown -> null
}

/** Цвет только для просрочки и отметки об уже выполненном действии. */
private fun ReminderState.tone(): BlockTone = when (this) {
    ReminderState.Overdue -> BlockTone.Warning
    // Soon and Hidden have words but fall to Subtle, so only Overdue and Done change the block
    // color.
    ReminderState.Done -> BlockTone.Success
    else -> BlockTone.Subtle
}
