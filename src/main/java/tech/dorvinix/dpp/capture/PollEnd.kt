package tech.dorvinix.dpp.capture

/** How a poll ended: with a value, or stalled. */
internal sealed interface PollEnd<out T> {
    data class Done<T>(val value: T) : PollEnd<T>

    /**
     * Typed as Nothing, so Stalled fits a poll of any type.
     */
    data object Stalled : PollEnd<Nothing>
}
