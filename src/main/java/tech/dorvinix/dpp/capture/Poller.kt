package tech.dorvinix.dpp.capture

import kotlinx.coroutines.delay
import tech.dorvinix.dpp.api.ApiFailure

/** Consecutive offline failures tolerated before [poll] gives up. */
const val OFFLINE_RETRIES = 5

/** Pause before asking again after an offline failure — see [poll]. */
const val OFFLINE_PAUSE_MS = 2_000L

/** How a [poll] ended. */
internal sealed interface PollEnd<out T> {
    /** The last value fetched, once no further wait was asked for. */
    data class Done<T>(val value: T) : PollEnd<T>

    /**
     * More than [OFFLINE_RETRIES] offline failures in a row: give up rather than
     * spin forever against the same wall.
     */
    data object Stalled : PollEnd<Nothing>
}

/**
 * Poll a value the caller has to *wait for*.
 * Each fetched value is handed to [onValue], then [retryAfter] reads how long to
 * wait before fetching again; returning `null` ends the poll with [PollEnd.Done].
 *
 * Only [ApiFailure.Offline] is waited out: each one is reported to [onOffline]
 * with the current streak and retried after [OFFLINE_PAUSE_MS]. Any other error
 * propagates to the caller.
 *
 * A single success resets the give-up count, so only a streak of more than
 * [OFFLINE_RETRIES] offline failures ends the poll as [PollEnd.Stalled].
 */
internal suspend fun <T> poll(
    fetch: suspend () -> T,
    retryAfter: (T) -> Long?,
    onValue: (T) -> Unit = {},
    onOffline: (failures: Int) -> Unit = {},
): PollEnd<T> {
    var offlineStreak = 0
    while (true) {
        val value = try {
            fetch()
        } catch (e: ApiFailure.Offline) {
            // With OFFLINE_RETRIES at 5, the sixth failure in a row returns Stalled without being
            // reported, so onOffline only ever sees streaks 1 to 5.
            offlineStreak++
            if (offlineStreak > OFFLINE_RETRIES) return PollEnd.Stalled
            onOffline(offlineStreak)
            delay(OFFLINE_PAUSE_MS)
            continue
        }
        onValue(value)
        // Any fetched value clears the streak, so offline failures separated by successes never
        // add up to Stalled.
        offlineStreak = 0
        // The final value has already gone to onValue, so the caller sees it both there and in
        // Done.
        val delayMs = retryAfter(value) ?: return PollEnd.Done(value)
        delay(delayMs)
    }
}
