package tech.dorvinix.dpp

/** Async fetch lifecycle for scene view state. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    /**
     * Only a display title is kept; no exception or cause.
     */
    data class Failed(val title: String) : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
}
