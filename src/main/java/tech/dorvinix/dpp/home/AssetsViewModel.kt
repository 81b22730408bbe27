package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.AssetRow
import tech.dorvinix.dpp.shownText

/**
 * The property's assets screen: the rows and the number of items to improve, together with the
 * query that filters the rows.
 *
 * The query only filters the list that is already loaded; it does not touch the improve count.
 * The two are separate requests that start together and answer separately.
 */
class AssetsViewModel(
    private val client: DppClient,
    private val propertyId: String,
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<List<AssetRow>>>(Load.Loading)
    private val typed = MutableStateFlow("")
    val query: StateFlow<String> = typed.asStateFlow()

    private val improveQueueSize = MutableStateFlow(0)
    val improveCount: StateFlow<Int> = improveQueueSize.asStateFlow()

    /**
     * Rows are refiltered whenever the query or the loaded list changes, with no new request.
     * Loading and Failed pass through unchanged.
     */
    val state: StateFlow<Load<List<AssetRow>>> =
        combine(loaded, typed) { load, q ->
            when (load) {
                is Load.Ready -> Load.Ready(filterAssets(load.value, q))
                else -> load
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, Load.Loading)

    init {
        load()
    }

    /** A failed improve lookup counts as zero; a failed asset load shows the failure's text. */
    private fun load(shown: Boolean = false) {
        // Reset first, so a retry shows Loading in place of the old failure.
        if (!shown) loaded.value = Load.Loading
        // The two lookups run in separate coroutines, so neither waits on the other.
        viewModelScope.launch {
            improveQueueSize.value =
                try {
                    client.improve(propertyId).items.size
                } catch (failure: ApiFailure) {
                    0
                }
        }
        viewModelScope.launch {
            loaded.value =
                try {
                    Load.Ready(client.assets(propertyId).items)
                } catch (failure: ApiFailure) {
                    Load.Failed(failure.shownText())
                }
        }
    }

    fun setQuery(value: String) {
        typed.value = value
    }

    /** Fetches the rows and the improve count again when a list is shown, keeping it on screen meanwhile. */
    fun refresh() {
        if (loaded.value is Load.Ready) load(shown = true)
    }

    fun retry() {
        // Only a failed asset load is retried, and the improve count is fetched again with it.
        if (loaded.value is Load.Failed) load()
    }
}
