package tech.dorvinix.dpp.talk

import tech.dorvinix.dpp.api.Wire

/**
 * UI state of the talk screen, whose derived flags below gate every user action.
 */
data class TalkState(
    val draft: String = "",
    val sending: String? = null,
    val failure: TalkFailure? = null,
    val askId: String? = null,
    val ask: Wire.AskThread? = null,
    val problemId: String? = null,
    val problem: Wire.Problem? = null,
    val polling: Boolean = false,
    val refreshing: Boolean = false,
    val refreshFailed: String? = null,
    val refreshStale: Boolean = false,
    val stalled: String? = null,
) {
    /** Seconds left on the rate-limit cooldown, 0 when none. */
    val waitSeconds: Int
        get() = failure?.waitSeconds ?: 0

    /** True when the given turn is the newest Ask turn still being answered. */
    fun searching(turn: Int): Boolean = ask?.pending == true && turn == ask.turns.lastIndex

    /** True while a refresh runs, has failed or is stale. */
    val recordBlocked: Boolean
        get() = refreshing || refreshFailed != null || refreshStale

    /** True once the open case is over and no input belongs there. */
    val finished: Boolean
        get() = problem?.closed == true || problem?.full == true || ask?.closed == true

    /** True when a draft would actually send. */
    val canSend: Boolean
        get() = draft.isNotBlank() && idle

    /** True when a problem can actually attach. */
    val canAttach: Boolean
        get() = problemId != null && idle

    /** True when the last failure can be retried. */
    val canRetry: Boolean
        get() = failure?.canRetry == true && sending == null && !polling && waitSeconds == 0

    /** True when the open case can be rebuilt. */
    val canRebuild: Boolean
        get() = quiet && (retriesProblem || retriesAsk)

    /** True while any open case still waits for its worker. */
    val pending: Boolean
        get() = problem?.pending == true || ask?.pending == true

    /**
     * Idle means quiet and not finished: no send, poll, cooldown or pending worker, and the case
     * is still open.
     */
    private val idle: Boolean
        get() = quiet && !finished

    /**
     * A positive cooldown alone blocks sending, attaching and rebuilding.
     */
    private val quiet: Boolean
        get() = sending == null && !polling && waitSeconds == 0 && !pending

    private val retriesProblem: Boolean
        get() {
            val problem = problem
            // A closed problem never allows a rebuild, even with retry set.
            return problem != null && problem.retry && !problem.closed
        }

    private val retriesAsk: Boolean
        get() {
            val ask = ask
            // This follows the problem rule, needing a retry flag on a thread that is still open.
            return ask != null && ask.retry && !ask.closed
        }
}
