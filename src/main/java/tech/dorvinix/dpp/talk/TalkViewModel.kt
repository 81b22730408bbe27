package tech.dorvinix.dpp.talk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.IncidentPrefill
import tech.dorvinix.dpp.retryable
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.capture.PollEnd
import tech.dorvinix.dpp.capture.poll

/**
 * The shared conversation controller behind the Ask and Problem screens: the draft, the
 * turn being sent, retries, and following a thread until it settles. A problem host also
 * takes photos ([photo]) and choices ([pick]); on Ask both are ignored.
 *
 * The first turn opens the thread; every later turn continues it by id, and completion is
 * observed by rereading that thread. A failed turn is staged in the state so it can be
 * retried, and a 409 on a known thread rereads it before offering the turn again.
 */
class TalkViewModel(
    private val client: DppClient,
    val surface: Surface,
    private val propertyId: String,
    private val assetId: String?,
    question: String? = null,
) : ViewModel() {

    private val current = MutableStateFlow(TalkState(draft = question.orEmpty()))
    val state: StateFlow<TalkState> = current.asStateFlow()

    // The retry countdown; cancelled when a new turn or rebuild starts so it never
    // carries over from an earlier failure.
    private var cooldown: Job? = null

    fun draftChanged(text: String) = current.update { it.copy(draft = text) }

    /** Turns an answer's save offer into a new-note draft; null when there is none. */
    fun noteOf(answer: Wire.AskTurnAnswer): AppScreen.NoteNew? =
        answer.save?.let {
            AppScreen.NoteNew(
                propertyId = propertyId,
                assetId = it.noteAsset,
                title = it.noteTitle,
                body = it.noteBody,
                origin = it.noteOrigin,
                sourceTurn = it.noteSourceTurn,
            )
        }

    /**
     * A closed problem that names an incident hands off to the sharing screen, scoped to
     * that incident.
     */
    fun shareOf(problem: Wire.Problem?): AppScreen.Share? =
        problem?.takeIf { it.closed }?.incidentId?.let {
            AppScreen.Share(propertyId, ShareScope.Incident, it)
        }

    /**
     * Routes to incident drafting pre-seeded with the facts a problem summary recorded;
     * null when the summary carries no record.
     */
    fun incidentOf(summary: Wire.ProblemSummary): AppScreen.IncidentNew? =
        summary.record?.let {
            AppScreen.IncidentNew(
                propertyId = propertyId,
                prefill = IncidentPrefill(
                    threadId = it.threadId.toString(),
                    title = it.incidentTitle,
                    description = it.incidentDescription.orEmpty(),
                    locationId = it.incidentLocation.orEmpty(),
                    assetId = it.incidentAsset.orEmpty(),
                ),
            )
        }

    /** Appends dictated words to the draft, so they stay editable text. */
    fun dictated(text: String) = current.update { s ->
        val merged = when {
            // A blank draft is replaced rather than appended to, so no leading space appears.
            s.draft.isBlank() -> text
            else -> s.draft.trimEnd() + " " + text
        }
        s.copy(draft = merged)
    }

    fun send() {
        val s = current.value
        if (!s.canSend) return
        val question = s.draft.trim()
        // The draft is emptied before sending. A refusal may put the question back, as decided in
        // kept.
        current.update { it.copy(draft = "") }
        turn(question, attachment = null)
    }

    /** A captured frame from the problem host's take-photo action. */
    fun photo(mediaId: String) {
        // Photos are taken only on the Problem surface, and only while the state allows attaching.
        if (surface != Surface.Problem || !current.value.canAttach) return
        turn(question = "", attachment = mediaId)
    }

    /** Sends the member's choice among the problem's candidates as a turn. */
    fun pick(pick: ProblemPick) {
        // Choices follow the same rule as photos: Problem surface only, and only while attaching
        // is allowed.
        if (surface != Surface.Problem || !current.value.canAttach) return
        turn(question = "", attachment = null, decision = pick)
    }

    fun retry() {
        val s = current.value
        if (!s.canRetry) return
        // With nothing staged there is nothing to resend.
        val staged = s.failure ?: return
        turn(staged.question, staged.mediaId, staged.pick)
    }

    /** Starts over after a closed Ask thread, keeping only the draft. */
    fun restart() {
        // Only a closed Ask thread can restart. Problem threads are never reset here.
        if (current.value.ask?.closed != true) return
        current.update { TalkState(draft = it.draft) }
    }

    /** Rereads the thread once and adopts the server state; starts no poll and never sends anything. */
    fun refresh() {
        val s = current.value
        // Refresh prefers the problem id, while threadId prefers the Ask id. Only one is set for a
        // given surface.
        val id = s.problemId ?: s.askId ?: return
        // Refuses to overlap a send, a poll or another refresh, so only one writer rereads the
        // thread at a time.
        if (s.sending != null || s.polling || s.refreshing) return
        current.update { it.copy(refreshing = true, refreshFailed = null) }
        viewModelScope.launch {
            val read = try {
                if (surface == Surface.Ask) client.askThread(id) else client.problem(id)
            } catch (error: ApiFailure) {
                current.update { it.copy(refreshing = false, refreshFailed = error.shownText()) }
                return@launch
            }
            // A turn or poll that started while the detail was being read owns the state
            // now; only an idle screen adopts the read.
            current.update {
                // The read finished after a turn or poll took over, so it is dropped and the
                // screen is marked stale instead of overwriting newer state.
                if (it.sending != null || it.polling) {
                    it.copy(refreshing = false, refreshStale = true)
                } else {
                    when (read) {
                        is Wire.AskThread -> it.copy(ask = read, refreshing = false)
                        else -> it.copy(
                            problem = read as Wire.Problem,
                            refreshing = false,
                            refreshStale = false,
                        )
                    }
                }
            }
        }
    }

    /** Re-follows a thread whose poll stalled; sends nothing. */
    fun resume() {
        val s = current.value
        if (s.stalled == null || s.polling) return
        val id = threadId ?: return
        follow(id)
    }

    /** Asks the server to rerun the current thread, then follows it. */
    fun rebuild() {
        val id = threadId ?: return
        if (!current.value.canRebuild) return
        cooldown?.cancel()
        // Marking polling before the request keeps refresh and resume from starting while the
        // rerun is asked for.
        current.update { it.copy(failure = null, polling = true, stalled = null) }
        viewModelScope.launch {
            try {
                if (surface == Surface.Ask) client.retryAsk(id) else client.retryProblem(id)
            } catch (error: ApiFailure) {
                // A 409 still goes on to follow the thread; any other refusal is shown.
                if (error.status != 409) {
                    current.update {
                        // The staged question is empty and not retryable, so retry never resends a
                        // rebuild.
                        it.copy(polling = false, failure = TalkFailure(error.shownText(), "", false))
                    }
                    error.retryAfterMs?.let(::startCooldown)
                    return@launch
                }
            }
            follow(id)
        }
    }

    /** The thread turns are recorded on: the Ask thread if there is one, else the problem. */
    private val threadId: String?
        get() = current.value.let { it.askId ?: it.problemId }

    /**
     * Shows the refusal of a turn and stages what was sent so it can be retried. When the
     * failure cannot be retried and the composer is empty, the sent text goes back into it.
     */
    private fun refuse(e: ApiFailure, question: String, mediaId: String?, pick: ProblemPick?) {
        val failure = TalkFailure(
            title = e.shownText(),
            question = question,
            canRetry = e.retryable(),
            mediaId = mediaId,
            pick = pick,
        )
        current.update { s ->
            s.copy(draft = kept(s.draft, question, e), failure = failure)
        }
        e.retryAfterMs?.let(::startCooldown)
    }

    /**
     * A retryable failure keeps the draft, since retry resends the staged question. Otherwise the
     * sent text returns to an empty composer and never overwrites new typing.
     */
    private fun kept(draft: String, question: String, e: ApiFailure): String = when {
        e.retryable() -> draft
        else -> draft.ifBlank { question }
    }

    /**
     * Handles a 409 on a known thread: rereads it and stages the turn for another offer.
     * A text-only turn is staged as pending and, while the thread is still working, is
     * followed until it settles. A reread that fails stages the turn and reports the stall.
     */
    private suspend fun reread(
        id: String,
        conflict: ApiFailure,
        question: String,
        mediaId: String?,
        pick: ProblemPick?,
    ) {
        try {
            read(id)
        } catch (e: ApiFailure) {
            // A failed reread stages a retryable failure and a stall at once, so both retry and
            // resume are offered.
            current.update {
                it.copy(
                    failure = TalkFailure(e.shownText(), question, true, mediaId = mediaId, pick = pick),
                    stalled = e.shownText(),
                )
            }
            return
        }
        // The reread may already show the thread finished; then nothing is staged.
        if (current.value.finished) return
        // Only a text turn is ambiguous after a 409, because it may already be recorded. A photo
        // or a choice is staged as a plain retryable failure.
        val ambiguous = mediaId == null && pick == null
        val staged = TalkFailure(conflict.shownText(), question, true, pending = ambiguous, mediaId = mediaId, pick = pick)
        current.update { it.copy(failure = staged) }
        // A pending turn is followed, and the poll's end decides whether it is cleared and its
        // text returned to the draft.
        if (current.value.pending) follow(id) else current.update(::settled)
    }

    /**
     * Clears a pending failure, giving its question back to the draft when the draft is
     * empty. Any other failure is left as it stands.
     */
    private fun settled(s: TalkState): TalkState {
        val failure = s.failure?.takeIf { it.pending } ?: return s
        return s.copy(
            draft = s.draft.ifBlank { failure.question },
            failure = null,
        )
    }

    /**
     * Polls the thread until it settles or the poll stalls. A stall shows a plain note that
     * the work is still running; a read failure shows its own text.
     */
    private fun follow(id: String) {
        current.update { it.copy(polling = true, stalled = null) }
        viewModelScope.launch {
            val outcome = try {
                poll({ read(id) }, { it })
            } catch (e: ApiFailure) {
                current.update { it.copy(polling = false, stalled = e.shownText()) }
                return@launch
            }
            val note = if (surface == Surface.Ask) {
                "Нет связи с сервером, ответ ещё считается. Повторите, когда появится сеть."
            } else {
                "Нет связи с сервером, разбор ещё идёт. Повторите, когда появится сеть."
            }
            current.update { st ->
                val stalled = outcome is PollEnd.Stalled
                // A stalled poll leaves a pending failure in place, so the turn can still be
                // resumed or retried.
                val base = st.copy(polling = false, stalled = if (stalled) note else null)
                // Only a poll that ended without stalling settles a pending failure.
                if (stalled) base else settled(base)
            }
        }
    }

    private fun turn(question: String, attachment: String?, decision: ProblemPick? = null) {
        // A new send cancels any countdown a refusal left behind.
        cooldown?.cancel()
        // The turn shows at once: a choice by its title, a photo as a frame, else the text.
        val title = decision?.title
            ?: if (attachment != null) PHOTO_TURN else question
        // Setting sending clears any earlier failure and stall, so the composer shows only the new
        // turn.
        current.update { it.copy(sending = title, failure = null, stalled = null) }
        viewModelScope.launch {
            val id = threadId
            try {
                // With no thread yet, the first turn opens one from the text alone, and any
                // attachment or choice is not sent.
                if (id == null) opened(question) else add(id, question, attachment, decision)
            } catch (e: ApiFailure) {
                // Sending is cleared before the 409 reread or the refusal, so their state updates
                // start from an idle composer.
                current.update { it.copy(sending = null) }
                // On a known thread a 409 may mean the turn was already recorded: reread it.
                if (e.status == 409 && id != null) reread(id, e, question, attachment, decision)
                else refuse(e, question, attachment, decision)
                return@launch
            }
            // Accepted: clear the pending turn and follow the thread.
            current.update { it.copy(sending = null) }
            // After opened, threadId is set. If it is still null, nothing is followed.
            follow(threadId ?: return@launch)
        }
    }

    /** A thread that does not exist yet is created by its first turn. */
    private suspend fun opened(question: String) {
        if (surface == Surface.Ask) {
            val saved = client.startAsk(propertyId, question, assetId)
            current.update { it.copy(askId = saved.id.toString()) }
        } else {
            val opened = client.startProblem(propertyId, question, assetId)
            current.update { it.copy(problemId = opened.id.toString()) }
        }
    }

    /** Records the turn the member actually made: words, a captured photo, or a choice. */
    private suspend fun add(id: String, question: String, attachment: String?, decision: ProblemPick?) {
        when {
            surface == Surface.Ask -> client.continueAsk(id, question)
            decision != null -> {
                // A choice without a candidate unpins the problem instead.
                val candidate = decision.candidate
                // A choice with no candidate unpins the problem instead of picking one.
                if (candidate == null) client.unpinProblem(id) else client.pickProblem(id, candidate)
            }
            else -> client.addProblemMessage(id, question.ifBlank { null }, attachment)
        }
    }

    /** Re-reads the thread; returns the server's own wait-hint (null if unadvised). */
    internal suspend fun read(id: String): Long? {
        if (surface != Surface.Ask) {
            val problem = client.problem(id)
            // A problem read clears stale. An Ask read leaves stale untouched.
            current.update { it.copy(problem = problem, refreshStale = false) }
            return problem.retryAfterMs
        }
        val thread = client.askThread(id)
        current.update { it.copy(ask = thread) }
        return thread.retryAfterMs
    }

    internal fun setWait(seconds: Int) {
        // The countdown only writes into an existing failure. With no failure, the tick changes
        // nothing.
        current.update { s -> s.copy(failure = s.failure?.let { it.copy(waitSeconds = seconds) }) }
    }

    /**
     * This replaces the stored job. turn and rebuild cancel the earlier countdown before they can
     * reach here.
     */
    private fun startCooldown(ms: Long) {
        cooldown = viewModelScope.launch {
            // Rounds up to whole seconds.
            for (i in ((ms + 999) / 1000).toInt() downTo 1) {
                setWait(i)
                delay(1_000)
            }
            setWait(0)
        }
    }

    companion object {
        const val PHOTO_TURN = "Кадр"

        const val ASK_STALLED = "Нет связи с сервером, ответ ещё считается. Повторите, когда появится сеть."
        const val STALLED = "Нет связи с сервером, разбор ещё идёт. Повторите, когда появится сеть."
    }
}
