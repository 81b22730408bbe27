package tech.dorvinix.dpp.places

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.fieldErrors

class PlacesViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<List<PlaceRow>>>(Load.Loading)
    val tree: StateFlow<Load<List<PlaceRow>>> = loaded.asStateFlow()

    private val current = MutableStateFlow(PlacesState())
    val state: StateFlow<PlacesState> = current.asStateFlow()

    /**
     * One Idempotency-Key per title being created. A failed save keeps the same key, so sending
     * the same title again is safe to dedupe; a different title gets a fresh key, and opening or
     * cancelling an editor drops it.
     */
    private var createKey: Pair<String, String>? = null

    /**
     * An open editor can outlive the request that opened it: [cancel] or [startRename] can land
     * while a save or a rename is still awaiting. So the late answer has to be told apart from the
     * current one by identity, not by which fields are non-null.
     */
    private var editorToken = 0

    init {
        load()
    }

    fun retry() {
        // A retry never restarts a load in progress or replaces a ready list.
        if (loaded.value is Load.Failed) load()
    }

    fun startAdd(parent: PlaceRow? = null) = open(
        PlaceEditor(parentId = parent?.id, parentTitle = parent?.title),
    )

    fun startRename(row: PlaceRow) = open(PlaceEditor(renaming = row.id, title = row.title))

    fun type(title: String) = current.update { it.copy(editor = it.editor?.copy(title = title)) }

    fun cancel() {
        createKey = null
        // Bumping the token makes any save still awaiting drop its answer instead of touching a
        // later editor.
        editorToken++
        current.update { it.copy(editor = null) }
    }

    fun save() {
        val snapshot = current.value.editor ?: return
        // A save still awaiting blocks another send of the same editor.
        if (snapshot.busy) return
        val token = editorToken
        val title = snapshot.title.trim()
        // A key is only ever made for a create, and its presence is what picks create over rename.
        val key: String? = if (snapshot.renaming == null) {
            // Saving "Attic" twice after a failure reuses one key, while retrying as "Attic 2"
            // gets a new one.
            if (createKey?.first == title) createKey!!.second
            else newId().also { createKey = title to it }
        } else {
            null
        }
        // `notice`: a new attempt should not keep showing the last one's answer.
        current.update {
            it.copy(editor = snapshot.copy(busy = true, error = null), notice = null)
        }
        viewModelScope.launch {
            try {
                when {
                    key != null -> {
                        client.createLocation(
                            propertyId = propertyId,
                            title = title,
                            parentId = snapshot.parentId,
                            clientEventId = key,
                        )
                        // A newer editor may already hold its own key, so only the editor that
                        // sent this create may clear it.
                        if (token == editorToken) createKey = null
                    }
                    else -> client.renameLocation(
                        propertyId = propertyId,
                        locationId = checkNotNull(snapshot.renaming),
                        title = title,
                    )
                }
                // Only the editor that sent this is settled: it stays open, no longer busy, if its
                // title was retyped meanwhile, and closes otherwise.
                if (token == editorToken) {
                    // The title is compared trimmed, as it was sent, so a trailing space typed
                    // meanwhile does not count as a change.
                    current.update { state ->
                        state.copy(
                            editor = state.editor?.takeIf { it.title.trim() != title }?.copy(busy = false),
                        )
                    }
                }
                // The list is refreshed even when the editor moved on, since the change did reach
                // the server.
                reload()
            } catch (denied: ApiFailure) {
                // A late failure must not mark a newer editor, which has its own request or none.
                if (token != editorToken) return@launch
                current.update {
                    it.copy(
                        editor = it.editor?.copy(
                            busy = false,
                            // An error aimed at the title field wins over the server's general detail.
                            error = fieldErrors(denied)["title"] ?: denied.detail ?: denied.shownText(),
                        ),
                    )
                }
            }
        }
    }

    fun delete(row: PlaceRow) {
        // Only one delete runs at a time, and further taps are ignored until it settles.
        if (current.value.deleting != null) return
        current.update { it.copy(notice = null, deleting = row.id) }
        viewModelScope.launch {
            try {
                client.deleteLocation(propertyId, row.id)
                current.update { it.copy(deleting = null) }
                reload()
            } catch (denied: ApiFailure) {
                // The server's own sentence when it sent one, the generic text otherwise.
                current.update { it.copy(deleting = null, notice = denied.detail ?: denied.shownText()) }
            }
        }
    }

    private fun open(editor: PlaceEditor) {
        createKey = null
        editorToken++
        current.update { it.copy(editor = editor, notice = null) }
    }

    private fun load() {
        // Only the first load and a retry show Loading, so a refresh after a change keeps the
        // current list on screen.
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        loaded.value = try {
            Load.Ready(client.locations(propertyId).rows())
        } catch (denied: ApiFailure) {
            Load.Failed(denied.shownText())
        }
    }
}

/** Flattens the server's places into indented rows; a place can take children while it sits above [Locations.maxDepth]. */
fun Locations.rows(): List<PlaceRow> =
    items.map { place ->
        PlaceRow(
            place.id.toString(),
            place.title,
            place.depth - 1,
            place.depth < maxDepth,
        )
    }
