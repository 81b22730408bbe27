package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.MAX_SEARCH_QUERY
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.SearchEmpty

/**
 * Search within a property.
 *
 * One in-flight request at a time: every keystroke cancels the pending search
 * and starts a [PAUSE_MS] pause before the next request; dictated text cancels
 * the pending search without starting a new one.
 */
class SearchViewModel(
    private val client: DppClient,
    private val propertyId: String,
) : ViewModel() {

    private val _query = MutableStateFlow("")

    val query: StateFlow<String> = _query.asStateFlow()

    private val _state = MutableStateFlow<Load<Wire.Search>?>(null)

    /** null = no search running or shown. */
    val state: StateFlow<Load<Wire.Search>?> = _state.asStateFlow()

    private var searching: Job? = null

    fun setQuery(value: String) {
        // Clipping by code point keeps surrogate pairs whole: 121 two-char emoji become 120 emoji,
        // 240 chars.
        _query.value = value.clipToSearchLimit()
        search(PAUSE_MS)
    }

    /** Voice input: replaces the query without searching; a pending or
     *  loading search is dropped. */
    fun dictated(text: String) {
        searching?.cancel()

        // Only a pending or loading search is dropped; a shown result or failure stays until the
        // next search.
        if (_state.value == Load.Loading) _state.value = null

        _query.value = text.clipToSearchLimit()
    }

    /** Searches right away, without the pause. */
    fun submit() = search(pause = 0)

    fun retry() {
        if (_state.value is Load.Failed) search(pause = 0)
    }

    /** Opens a talk in ask mode carrying the empty result's question. */
    fun askOf(empty: SearchEmpty) = AppScreen.Talk(
        propertyId = propertyId,
        surface = Surface.Ask,
        question = empty.question,
    )

    private fun search(pause: Long) {
        // The previous search is cancelled whether it is still pausing or waiting on the server.
        searching?.cancel()

        // The trimmed query is sent, but the typed text is kept untrimmed in query.
        val q = _query.value.trim()

        // A blank query clears the result without a request.
        if (q.isEmpty()) {
            _state.value = null
            return
        }

        searching = viewModelScope.launch {
            delay(pause)
            // Loading is set only after the pause, so the last result stays visible while typing
            // continues.
            _state.value = Load.Loading
            _state.value = try {
                Load.Ready(client.search(propertyId, q))
            } catch (failure: ApiFailure) {
                Load.Failed(failure.shownText())
            }
        }
    }

    /** Clips to 120 characters, counted by code point. */
    private fun String.clipToSearchLimit(): String =
        if (codePointCount(0, length) <= MAX_SEARCH_QUERY) this else substring(0, offsetByCodePoints(0, MAX_SEARCH_QUERY))

    companion object {
        /** The pause, in milliseconds, before a typed query is searched. */
        const val PAUSE_MS = 300L
    }
}
