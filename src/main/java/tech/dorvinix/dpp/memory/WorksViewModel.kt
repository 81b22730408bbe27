/*
 * Loads a property's works, optionally narrowed to one asset, into a Load state, and deletes works
 * one at a time. Loading starts at construction. Retry reruns only after a failure, and refresh
 * only after success, without clearing the shown list. A delete records its id; on success or a
 * not-found reply it clears the id, calls onChanged and reloads, while any other failure stores a
 * notice instead.
 */
package tech.dorvinix.dpp.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.shownText

class WorksViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val onChanged: () -> Unit = {},
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<Wire.Works>>(Load.Loading)
    val works: StateFlow<Load<Wire.Works>> = loaded.asStateFlow()

    private val current = MutableStateFlow(WorksState())
    val state: StateFlow<WorksState> = current.asStateFlow()

    init {
        load()
    }

    fun retry() {
        if (loaded.value is Load.Failed) load()
    }

    /** Fetches the list again when one is shown, keeping it on screen until the new one arrives. */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    fun delete(workId: String) {
        // Ignores a second delete while one is in flight, so deleting names at most one work.
        if (current.value.deleting != null) return
        current.update { it.copy(deleting = workId, notice = null) }
        viewModelScope.launch {
            try {
                client.deleteWork(propertyId, workId)
            } catch (failure: ApiFailure) {
                // An already deleted work counts as a successful delete.
                if (failure.code != ErrorCode.NotFound) {
                    // Prefers the server's detail text and falls back to the generic shown text
                    // when detail is null.
                    current.update { it.copy(deleting = null, notice = failure.detail ?: failure.shownText()) }
                    return@launch
                }
            }
            current.update { it.copy(deleting = null) }
            onChanged()
            reload()
        }
    }

    private fun load() {
        // Switches to the loading state before fetching, unlike refresh, which keeps the old list
        // visible.
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        loaded.value =
            try {
                Load.Ready(client.works(propertyId, assetId))
            } catch (failure: ApiFailure) {
                // Calls onMerged only when the failure carries a merge target and also has the
                // Merged code; either way the list ends up failed.
                failure.merge?.let { target -> if (failure.code == ErrorCode.Merged) onMerged(target) }
                Load.Failed(failure.shownText())
            }
    }

}
