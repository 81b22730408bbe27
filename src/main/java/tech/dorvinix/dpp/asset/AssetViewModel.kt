/*
 * Holds one asset and three separate action states (manual offer, schedule offer and merge undo),
 * each a state flow the UI observes. An asset passed in as saved is shown at once without a fetch;
 * otherwise it is loaded, and a Merged failure hands the surviving target to onMerged. Each action
 * ignores calls while its own state is busy, replaces the asset with the server's reply on
 * success, and on some refusals reloads the asset through refresh so that a vanished offer
 * disappears.
 */
package tech.dorvinix.dpp.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.shownText

/** Asset field key of the manual offer. */
private const val FIELD_MANUAL_OFFER = "manual_offer"

class AssetViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String,
    saved: Wire.Asset? = null,
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val onChanged: () -> Unit = {},
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<Wire.Asset>>(Load.Loading)
    val state: StateFlow<Load<Wire.Asset>> = loaded.asStateFlow()

    private val manualAction = MutableStateFlow(ManualAction())
    val manual: StateFlow<ManualAction> = manualAction.asStateFlow()

    private val scheduleAction = MutableStateFlow(ManualAction())
    val schedule: StateFlow<ManualAction> = scheduleAction.asStateFlow()

    private val undoing = MutableStateFlow(UndoAction())
    val undo: StateFlow<UndoAction> = undoing.asStateFlow()

    init {
        if (saved != null) loaded.value = Load.Ready(saved) else load()
    }

    fun retry() {
        if (loaded.value is Load.Failed) load()
    }

    fun acceptManual() = act(accepting = true) { id -> client.acceptManual(propertyId, assetId, id) }

    fun dismissManual() = act(accepting = false) { id -> client.dismissManual(propertyId, assetId, id) }

    // Needs a loaded asset that carries a schedule offer; otherwise the call does nothing.
    fun dismissSchedule() {
        val asset = (loaded.value as? Load.Ready)?.value ?: return
        val id = asset.scheduleOffer?.id?.toString() ?: return
        if (scheduleAction.value.busy) return
        scheduleAction.value = ManualAction(busy = true)
        viewModelScope.launch {
            scheduleAction.value = try {
                loaded.value = Load.Ready(client.dismissScheduleOffer(propertyId, assetId, id))
                ManualAction()
            } catch (e: ApiFailure) {
                val failed = ManualAction(failure = e.detail ?: e.shownText())
                // A vanished offer is cleared once the asset reloads.
                if (e.code == ErrorCode.NotFound && refresh()) ManualAction() else failed
            }
        }
    }

    // busy holds the id being undone, and any undo in progress blocks another.
    fun undoMerge(sourceId: String) {
        if (undoing.value.busy != null) return
        undoing.value = UndoAction(busy = sourceId)
        viewModelScope.launch {
            try {
                val result = client.undoMerge(propertyId, sourceId).target
                loaded.value = Load.Ready(result)
                undoing.value = UndoAction()
                onChanged()
            } catch (e: ApiFailure) {
                // A conflict reloads the asset, but the failure is still shown.
                if (e.code == ErrorCode.Conflict) refresh()
                undoing.value = UndoAction(failure = e.detail ?: e.shownText())
            }
        }
    }

    // Shared by accept and dismiss: takes the offer id from the loaded asset and passes it to
    // call.
    private fun act(accepting: Boolean, call: suspend (String) -> Wire.Asset) {
        val asset = (loaded.value as? Load.Ready)?.value ?: return
        val id = asset.manualOffer?.id ?: return
        if (manualAction.value.busy) return
        manualAction.value = ManualAction(busy = true)
        viewModelScope.launch {
            manualAction.value = try {
                loaded.value = Load.Ready(call(id))
                ManualAction()
            } catch (e: ApiFailure) {
                afterRefusal(e, accepting)
            }
        }
    }

    /** Picks the state shown after a refused manual offer action, reloading the asset where the offer may be stale. */
    private suspend fun afterRefusal(e: ApiFailure, accepting: Boolean): ManualAction {
        // The failure text prefers the server's error on the manual_offer field.
        val refused = ManualAction(failure = e.fields[FIELD_MANUAL_OFFER] ?: e.shownText())
        return when (e.code) {
            // Invalid: the asset is reloaded, yet the refusal is still shown.
            ErrorCode.Invalid -> {
                refresh()
                refused
            }
            // NotFound: accepting always reports a failure, detail first, even after a reload;
            // dismissing counts as done when the reload succeeded, since the offer is gone.
            ErrorCode.NotFound -> {
                val refreshed = refresh()
                if (accepting) ManualAction(failure = e.detail ?: refused.failure)
                else if (refreshed) ManualAction() else refused
            }
            else -> refused
        }
    }

    // Returns whether the reload worked; a failed reload keeps the asset already shown instead of
    // switching to Failed.
    private suspend fun refresh(): Boolean = try {
        loaded.value = Load.Ready(client.asset(propertyId, assetId))
        true
    } catch (_: ApiFailure) {
        false
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                Load.Ready(client.asset(propertyId, assetId))
            } catch (e: ApiFailure) {
                // A merged asset reports the surviving target; hand it over.
                e.merge?.takeIf { e.code == ErrorCode.Merged }?.let(onMerged)
                Load.Failed(e.shownText())
            }
        }
    }
}
