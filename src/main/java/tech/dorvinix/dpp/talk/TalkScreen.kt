/*
 * Draws one conversation screen for two modes, "Ask" and "Problem", picked once from
 * viewModel.surface. TalkScreen reads TalkViewModel and VoiceViewModel state and fills a lazy feed
 * through askItems or problemItems. Below the feed come the error banners, then either a closing
 * notice or the Composer. Actions reach the helpers as nullable lambdas, and null hides the
 * control. The voice phase gates sending, the photo button and the candidate choice, so none of
 * them works while a recording is in progress.
 */
package tech.dorvinix.dpp.talk

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.voice.VoiceButton
import tech.dorvinix.dpp.voice.VoiceState
import tech.dorvinix.dpp.voice.VoiceViewModel

// «Спросить» и «Проблема» на одном скелете: шапка → вход → лента → ошибки → ввод.
// Режимы отличаются содержимым ленты и подписями.
@Composable
fun TalkScreen(
    viewModel: TalkViewModel,
    voice: VoiceViewModel,
    images: ImageCache<Bitmap>,
    /** Кнопка «Кадр» в режиме «Проблема». */
    onPhoto: () -> Unit,
    back: BackLink,
    nav: NavBar? = null,
    /** Компоненты входа — над лентой ответов. */
    entry: @Composable () -> Unit = {},
    /** Переход на другой экран (поделиться, записать случай, сохранить заметку). */
    onOpen: (AppScreen) -> Unit = {},
    /** Действие помощи из ответа. */
    onHelp: (AskHelpAction) -> Unit = {},
) {
    // Both flows are collected with lifecycle awareness, so every new state recomposes the screen
    // only while it is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val voiceState by voice.state.collectAsStateWithLifecycle()
    // This flag is read once per composition and picks the title, the feed helper, the
    // placeholders and the finished-state notices.
    val problem = viewModel.surface == Surface.Problem
    // Пока идёт запись голоса, отправка и кадр недоступны.
    val idle = voiceState.phase == VoiceState.Phase.Idle

    // The same list state drives both the LazyColumn and the auto-scroll effect below, so the
    // effect sees the live item count.
    val list = rememberLazyListState()
    // Конец диалога сбрасывает голос.
    LaunchedEffect(state.finished) {
        // The effect also runs on first composition, so a screen that opens already finished still
        // cancels any voice work.
        if (state.finished) voice.cancel()
    }
    // При каждом возобновлении экрана модель продолжает работу.
    LifecycleResumeEffect(Unit) {
        // This runs on every ON_RESUME, including the first one, and there is nothing to undo on
        // pause.
        viewModel.resume()
        onPauseOrDispose {}
    }
    // Лента прокручивается к последнему элементу, когда меняется их число, отправка или опрос.
    LaunchedEffect(list.layoutInfo.totalItemsCount, state.sending, state.polling) {
        // With 5 items, last is 4 and the list animates there. With an empty list, last is -1 and
        // nothing scrolls.
        val last = list.layoutInfo.totalItemsCount - 1
        if (last >= 0) list.animateScrollToItem(last)
    }

    KitScreen(
        header = Header(back = back, title = if (problem) "Проблема" else "Спросить"),
        nav = nav,
    ) {
        // Компоненты входа — над лентой ответов.
        entry()
        // weight(1f) gives the feed all height not used by entry, banners and composer, which
        // keeps the input at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            verticalArrangement = Arrangement.spacedBy(DppSpace.s4),
        ) {
            if (problem) {
                // A Rebuild exists only when a problem is loaded and has retry set. canRebuild is
                // passed along as is, so the button can show but stay disabled. Otherwise rebuild
                // is null and no rebuild button appears.
                val rebuild = state.problem?.takeIf { it.retry }?.let {
                    Rebuild(state.canRebuild, viewModel::rebuild)
                }
                // When shareOf returns null, onShare becomes null and the share action is hidden.
                val share = viewModel.shareOf(state.problem)
                // Выбор кандидата — только пока разбор не завершён.
                val choice = state.problem?.takeUnless { state.finished }?.let {
                    // Choosing needs both attach permission and idle voice. The second argument
                    // tells whether the problem is already pinned to an asset.
                    ProblemChoice(state.canAttach && idle, it.assetId != null, viewModel::pick)
                }
                // onRecord yields null, which hides the record action, when recording is blocked
                // or incidentOf finds no target. Otherwise it yields a lambda that opens that
                // target.
                problemItems(
                    state = state,
                    images = images,
                    rebuild = rebuild,
                    onShare = share?.let { target -> { onOpen(target) } },
                    onHelp = onHelp,
                    choice = choice,
                    onRecord = { summary ->
                        if (!state.recordBlocked) viewModel.incidentOf(summary)?.let { target -> { onOpen(target) } } else null
                    },
                )
            } else {
                // Ask mode mirrors the problem rebuild but uses its own label. It is attached
                // under the last turn only.
                val retry = state.ask?.takeIf { it.retry }?.let {
                    Rebuild(state.canRebuild, viewModel::rebuild, ASK_RETRY_LABEL)
                }
                // onSave yields null when noteOf gives no target, which hides saving for that
                // answer.
                askItems(
                    state = state,
                    retry = retry,
                    onHelp = onHelp,
                    onSave = { answer ->
                        viewModel.noteOf(answer)?.let { target -> { onOpen(target) } }
                    },
                )
            }
        }

        // Ошибка хода: разговор до него сохранён, повтор — если модель его допускает.
        state.failure?.let { failure ->
            ErrorBanner(
                text = failure.title,
                note = TURN_NOTE,
                onRetry = if (state.canRetry) ({ viewModel.retry() }) else null,
            )
        }
        // Ответ задерживается: ход сохранён, можно проверить ещё раз.
        state.stalled?.let { note ->
            ErrorBanner(
                text = note,
                note = if (problem) STALLED_NOTE else ASK_STALLED_NOTE,
                onRetry = { viewModel.resume() },
            )
        }
        // Не удалось перечитать состояние: явный исход с повтором.
        state.refreshFailed?.let { note ->
            ErrorBanner(
                text = note,
                note = refreshNote(viewModel.surface),
                onRetry = { viewModel.refresh() },
            )
        }

        // By this point the banners are already drawn. A finished dialog shows a notice and
        // returns early, so the Composer and the voice message are skipped.
        if (state.finished) {
            if (!problem) {
                Muted(ASK_CLOSED)
                SecondaryButton(ASK_NEW_LABEL, onClick = viewModel::restart)
            } else {
                // A missing problem counts as not closed, so it gets the "filled in" wording.
                val closed = state.problem?.closed == true
                Muted(if (closed) "Разбор закрыт в вебе" else "Разбор заполнен — продолжите в вебе")
            }
            return@KitScreen
        }

        // Ввод: голосовая кнопка в одном ряду с полем.
        Composer(
            draft = state.draft,
            onDraft = viewModel::draftChanged,
            onSend = { viewModel.send() },
            canSend = state.canSend && idle,
            busy = state.sending != null,
            waitSeconds = state.waitSeconds,
            placeholder = if (problem) "Что случилось" else "Ваш вопрос",
            extra = {
                VoiceButton(voice, state.sending == null)
                if (problem) {
                    // This uses the same gate as the candidate choice: attach allowed and voice idle.
                    SecondaryButton("Кадр", onClick = onPhoto, enabled = state.canAttach && idle, wide = false)
                }
            },
        )

        // The voice error appears below the input only while the dialog is unfinished, because of
        // the early return above.
        voiceState.message?.let {
            Text(it, color = Dpp.colors.textDanger, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Вопрос пользователя в рамке.
@Composable
fun Question(text: String) {
    // The extra bottom padding separates the question from the answer or progress drawn under it
    // in the same column.
    Block(tone = BlockTone.Subtle, modifier = Modifier.padding(bottom = DppSpace.s2)) {
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Emits one item per ask turn, plus a lost-answer notice when the turns are missing and a trailing
 * item for a question still being sent.
 */
private fun LazyListScope.askItems(
    state: TalkState,
    retry: Rebuild?,
    onHelp: (AskHelpAction) -> Unit,
    onSave: (Wire.AskTurnAnswer) -> (() -> Unit)?,
) {
    val turns = state.ask?.turns.orEmpty()
    // The conversation id is known but no turns arrived and nothing is pending, so the answer
    // counts as lost rather than loading.
    if (turns.isEmpty() && state.askId != null && state.sending == null) item { Muted(ASK_LOST) }
    itemsIndexed(turns) { index, turn ->
        val last = index == turns.lastIndex
        Column {
            Question(turn.question)
            val answer = turn.answer
            when {
                // The searching check comes first, so a turn still being searched shows progress
                // even if a partial answer is present.
                state.searching(index) -> Progress(ASK_SEARCHING)
                // Помощь активна только на последнем ответе, пока ничего не отправляется.
                answer != null -> AskAnswerView(answer, onSave(answer), last && state.sending == null, onHelp)
                else -> Muted(ASK_LOST)
            }
            // Повтор вопроса — под последним ходом.
            if (last) {
                // The retry button sits inside the last turn's column, so it scrolls together with
                // that answer.
                retry?.let { RebuildButton(it) }
            }
        }
    }
    // The question being sent shows as its own last item with progress until it arrives as a real
    // turn.
    state.sending?.let { item {
        Column { Question(it); Progress(ASK_SEARCHING) }
    } }
}

/**
 * Emits the problem's materials, any pending message, and then exactly one tail: the summary, a
 * rebuild button, progress, or nothing.
 */
private fun LazyListScope.problemItems(
    state: TalkState,
    images: ImageCache<Bitmap>,
    rebuild: Rebuild?,
    onShare: (() -> Unit)?,
    onHelp: (AskHelpAction) -> Unit,
    choice: ProblemChoice?,
    /** Запись случая; null — записывать нечего. */
    onRecord: (Wire.ProblemSummary) -> (() -> Unit)?,
) {
    val problem = state.problem
    // The problem id exists but no problem data came back and nothing is being sent, so the user
    // is sent to the web.
    if (problem == null && state.problemId != null && state.sending == null) item { Muted("Разговор заполнен — продолжите в вебе") }
    items(problem?.materials.orEmpty()) { ProblemMaterialView(it, images) }
    state.sending?.let { item {
        Question(it)
    } }
    // Свод показывается, только когда ничего не отправляется и опрос не идёт.
    val summary = problem?.summary
    // For example, with nothing sending, no polling and a summary, only the summary item is added.
    // With no summary but a rebuild, only the button is added. With neither, the tail is empty.
    if (state.sending == null && !state.polling) {
        if (summary != null) {
            item {
                ProblemSummaryView(summary, onRecord(summary), rebuild, onShare, onHelp, choice)
            }
            return
        }
        if (rebuild != null) item { RebuildButton(rebuild) }
        return
    }
    // Reached only while sending or polling, so progress replaces the summary until the turn
    // settles.
    item { Progress(ASK_SEARCHING) }
}

private const val ASK_CLOSED = "Разговор остановлен предупреждением об опасности."
private const val ASK_LOST = "Ответ не пришёл: помощник не ответил."
/**
 * Not private: TalkScreen uses it as the label for the ask-mode retry Rebuild.
 */
const val ASK_RETRY_LABEL = "Спросить заново"
private const val ASK_NEW_LABEL = "Задать новый вопрос"
private const val ASK_SEARCHING = "Ищу в памяти дома…"
private const val ASK_STALLED_NOTE = "Вопрос сохранён, ответ считается на сервере — можно проверить ещё раз позже."
private const val STALLED_NOTE = "Ход сохранён, разбор идёт на сервере — можно проверить ещё раз или вернуться позже."
private const val TURN_NOTE = "Разговор до этого хода сохранён."

// Пояснение к неудавшейся перепроверке — своё для каждого режима.
private const val REFRESH_NOTE =
    "Не удалось проверить, не записан ли уже случай — попробуйте ещё раз."
private const val ASK_REFRESH_NOTE =
    "Не удалось проверить, не записан ли уже ответ — попробуйте ещё раз."
/**
 * Both the Problem and Ask refresh banners get their explanation from here, keyed by surface.
 */
fun refreshNote(surface: Surface): String =
    if (surface == Surface.Problem) REFRESH_NOTE else ASK_REFRESH_NOTE
