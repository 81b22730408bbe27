/*
 * Loads a property's improve queue and its list of places at the same time, and exposes the places
 * as a Load state and the queue as an ImproveState of cards. Picking a place only changes a card
 * locally. Save sends a patch with the card's version and then removes the card and calls onSaved.
 * A stale failure rereads the queue and keeps the places already picked, and any other failure
 * puts an error on that card. Every change to a single card goes through card(), which replaces
 * the matching card in current.
 */
package tech.dorvinix.dpp.improve

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.asset.pickerItem
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Lists the property's improve queue and lets each row get a place picked and saved.
 */
class ImproveViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val onSaved: () -> Unit = {},
) : ViewModel() {
    // Stays Loading until both reads finish; Failed holds the text shown for the failure.
    private val loaded = MutableStateFlow<Load<List<PickerItem>>>(Load.Loading)
    val places = loaded.asStateFlow()

    private val current = MutableStateFlow(ImproveState())
    val state = current.asStateFlow()

    init {
        load()
    }

    /** Reloads only after a failed load. */
    fun retry() {
        if (loaded.value is Load.Failed) load()
    }

    /** Reads the queue and the places again once loaded (places may have been added meanwhile). */
    fun refresh() {
        if (loaded.value is Load.Ready) load()
    }

    /** Opens the place picker for a row. */
    fun openPicker(id: String) = current.update { it.copy(picking = id) }
    fun closePicker() = current.update { it.copy(picking = null) }

    /** Picking a place only picks; nothing is sent until save. */
    fun pickPlace(placeId: String) {
        // Does nothing if no picker is open.
        val id = current.value.picking ?: return
        card(id) { it.copy(locationId = placeId, error = null) }
        closePicker()
    }

    /** Saves a row's picked place; a stale version rereads the queue instead. */
    fun save(id: String) {
        val target = current.value.cards.firstOrNull { it.id == id } ?: return
        // Stops a second save while one is in flight, and stops a save with no place picked, which
        // UUID.fromString would reject.
        if (target.busy || target.locationId.isBlank()) return
        card(id) { it.copy(error = null, busy = true) }
        // Clears any notice left over from an earlier stale save.
        current.update { it.copy(notice = null) }
        viewModelScope.launch {
            try {
                client.patchAsset(
                    propertyId,
                    id,
                    AssetPatch(version = target.item.version, locationId = UUID.fromString(target.locationId)),
                )
                // On success the row leaves the list instead of the whole queue being reloaded.
                current.update { state -> state.copy(cards = state.cards.filterNot { it.id == id }) }
                onSaved()
            } catch (failure: ApiFailure) {
                // A stale version rereads the queue before showing the notice, so the new version
                // is already in place when the user tries again.
                if (failure.code == ErrorCode.Stale) {
                    reread(id)
                    current.update { it.copy(notice = failure.detail ?: failure.shownText()) }
                } else {
                    // The server's location_id field error wins, then the failure detail, then the
                    // generic text; busy is cleared so the row can be saved again.
                    val error = fieldErrors(failure)["location_id"] ?: failure.detail ?: failure.shownText()
                    card(id) {
                        it.copy(
                            error = error,
                            busy = false,
                        )
                    }
                }
            }
        }
    }

    private suspend fun reread(stale: String) {
        val next = try {
            client.improve(propertyId)
        } catch (_: ApiFailure) {
            // If the reread fails, the old cards stay and only the stale row stops being busy.
            card(stale) { it.copy(busy = false) }
            return
        }
        current.update { state ->
            val previous = state.cards.associateBy { it.id }
            state.copy(
                hasLocations = next.hasLocations,
                cards =
                    next.items.map { item ->
                        val old = previous[item.id.toString()]
                        // Keep a picked place across the refresh; the stale row stops being busy.
                        ImproveCard(
                            item = item,
                            locationId = old?.locationId.orEmpty(),
                            busy = old?.busy == true && old.id != stale,
                        )
                    },
            )
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value =
                try {
                    // Both requests run in parallel; if either one throws, coroutineScope cancels
                    // the other and the catch turns the failure into Failed.
                    coroutineScope {
                        val reading = async { client.improve(propertyId) }
                        val locations = async { client.locations(propertyId) }
                        val queue = reading.await()
                        // Replaces the whole state, dropping picks, errors and notices; this
                        // happens before the places arrive, so a failed places read still leaves
                        // the cards filled.
                        current.value = ImproveState(
                            cards = queue.items.map { ImproveCard(it) },
                            hasLocations = queue.hasLocations,
                        )
                        Load.Ready(locations.await().items.map { it.pickerItem() })
                    }
                } catch (failure: ApiFailure) {
                    Load.Failed(failure.shownText())
                }
        }
    }

    // Applies change to every card with this id and leaves the others as they are.
    private fun card(id: String, change: (ImproveCard) -> ImproveCard) {
        current.update { state -> state.copy(cards = state.cards.map { if (it.id == id) change(it) else it }) }
    }
}
