/*
 * Drives merging one asset into another within a property. Construction starts a load that fetches
 * merge options and the property's asset list in parallel, then publishes them as one MergeChoice
 * through state. Separately, action tracks whether the picker is open, the picked target, an
 * in-flight flag and the last merge error. A merge starts from a suggested candidate or from the
 * picked row; on success the result goes to onMerged, and on failure the message stays in action.
 */
package tech.dorvinix.dpp.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.MergeRequest
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * Holds the merge flow's pick state and runs the merge request. The
 * suggestions, the picker rows and what moves over are read off one load.
 */
class MergeViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String,
    private val onMerged: (Wire.Merged) -> Unit,
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<MergeChoice>>(Load.Loading)
    val state: StateFlow<Load<MergeChoice>> = loaded.asStateFlow()

    private val current = MutableStateFlow(MergeAction())
    val action: StateFlow<MergeAction> = current.asStateFlow()

    init {
        load()
    }

    fun retry() {
        // Only a failed load is retried, so calls while loading or ready do nothing.
        if (loaded.value is Load.Failed) load()
    }

    fun openList() {
        current.update { it.copy(picking = true) }
    }

    fun closeList() {
        current.update { it.copy(picking = false) }
    }

    fun pick(targetId: String) {
        // Picking closes the list and clears an earlier merge error, so old text is not shown
        // against the new target.
        current.update { it.copy(picked = targetId, picking = false, failure = null) }
    }

    /** Merges into a surfaced candidate. */
    fun mergeCandidate(targetId: String) {
        merge(targetId, MergeRequest.Origin.candidate)
    }

    /** Merges into the asset picked from the list, if any. */
    fun mergePicked() {
        val id = current.value.picked ?: return
        merge(id, MergeRequest.Origin.list)
    }

    private fun merge(targetId: String, origin: MergeRequest.Origin) {
        // While a merge is in flight further calls return at once, so repeated taps send one
        // request.
        if (current.value.busy) return
        current.update { it.copy(busy = true, failure = null) }
        viewModelScope.launch {
            try {
                val merged = client.merge(propertyId, assetId, targetId, origin)
                current.update { it.copy(busy = false) }
                onMerged(merged)
            } catch (error: ApiFailure) {
                // The server's detail text is preferred, and shownText is used when detail is
                // null.
                current.update { it.copy(busy = false, failure = error.detail ?: error.shownText()) }
            }
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                // Both requests are children of this scope, so if either throws ApiFailure the
                // other is cancelled and the catch below yields Failed.
                coroutineScope {
                    val options = async { client.mergeOptions(propertyId, assetId) }
                    val all = async { client.assets(propertyId).items }
                    val loadedAll = all.await()
                    val loadedOptions = options.await()
                    // The current asset supplies the title, or an empty one if it is absent from
                    // the list. It is also left out of others, so it cannot be picked as its own
                    // target.
                    Load.Ready(
                        MergeChoice(
                            title = loadedAll.firstOrNull { it.id.toString() == assetId }?.title.orEmpty(),
                            candidates = loadedOptions.candidates,
                            others = loadedAll
                                .filter { it.id.toString() != assetId }
                                .map { PickerItem(it.id.toString(), it.title) },
                            moving = loadedOptions.moving,
                        ),
                    )
                }
            } catch (error: ApiFailure) {
                Load.Failed(error.shownText())
            }
        }
    }
}
