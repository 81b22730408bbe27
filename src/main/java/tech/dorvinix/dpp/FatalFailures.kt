package tech.dorvinix.dpp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

import tech.dorvinix.dpp.api.ApiFailure

/**
 * The process-wide side channel that fatal API failures are reported onto. Buffered without limit so
 * a report never drops when nobody is mid-collect.
 */
class FatalFailures {
    private val channel = Channel<ApiFailure>(Channel.UNLIMITED)

    /** Every fatal failure reported so far, in order. */
    val events: Flow<ApiFailure> = channel.receiveAsFlow()

    fun report(failure: ApiFailure) {
        // The buffer is unlimited and the channel is never closed here, so trySend cannot fail and
        // its result is ignored.
        channel.trySend(failure)
    }
}
