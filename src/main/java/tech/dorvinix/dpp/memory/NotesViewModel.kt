package tech.dorvinix.dpp.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Notes

/**
 * Notes of the property, or of one asset when assetId is set, with delete offered straight off a
 * row. `Merged` on the list read hands the merge target to [onMerged].
 */
class NotesViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val onChanged: () -> Unit = {},
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<Notes>>(Load.Loading)
    val notes: StateFlow<Load<Notes>> = loaded.asStateFlow()
    private val current = MutableStateFlow(NotesState())
    val state: StateFlow<NotesState> = current.asStateFlow()

    init {
        load()
    }

    fun retry() {
        // Only a failed read refetches, so a load in progress is never restarted.
        if (loaded.value is Load.Failed) load()
    }

    /** Fetches the list again when one is shown, keeping it on screen until the new one arrives. */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    /** A note that is already gone counts as deleted: the list reloads either way. */
    fun delete(noteId: String) {
        // Only one delete runs at a time; taps on other rows are ignored until this one finishes
        // or fails.
        if (current.value.deleting != null) return
        // Marks the note in flight, and the null clears any earlier failure text.
        current.update { it.copy(noteId, null) }
        viewModelScope.launch {
            try {
                client.deleteNote(propertyId, noteId)
            } catch (e: ApiFailure) {
                // NotFound falls through to the success path, so a note already gone still reloads
                // the list.
                if (e.code != ErrorCode.NotFound) {
                    // Clearing deleting lets the user try again; the server detail wins over the
                    // generic text.
                    current.update { s -> s.copy(null, e.detail ?: e.shownText()) }
                    return@launch
                }
            }
            current.update { s -> s.copy(deleting = null) }
            onChanged()
            // Unlike load, this keeps the current list on screen until the new one arrives.
            reload()
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        try {
            loaded.value = Load.Ready(client.notes(propertyId, assetId))
        } catch (e: ApiFailure) {
            val merge = e.merge
            // The merge callback needs both the Merged code and a target; the list still ends as
            // Failed.
            if (merge != null && e.code == ErrorCode.Merged) onMerged(merge)
            loaded.value = Load.Failed(e.shownText())
        }
    }
}
