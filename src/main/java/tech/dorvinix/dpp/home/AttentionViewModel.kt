package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AttentionLink
import tech.dorvinix.dpp.api.model.ReminderSnooze

/**
 * Loads a property's attention summary and drives the reminder actions.
 *
 * Once an action succeeds, the acted row is dropped from the local [Wire.Attention].
 *
 * The snooze idempotency key is held until the server answers. Only a *definite* outcome,
 * a success or an [ApiFailure] saying the reminder is stale or gone, drops the key; otherwise
 * it is kept, so a retry of the same snooze carries the same key.
 */
class AttentionViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val onChanged: () -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private var snoozeKey: Keyed<Pair<String, Int>>? = null

    private val loaded = MutableStateFlow<Load<Wire.Attention>>(Load.Loading)
    val attention: StateFlow<Load<Wire.Attention>> = loaded.asStateFlow()

    private val current = MutableStateFlow(AttentionState())
    val state: StateFlow<AttentionState> = current.asStateFlow()

    init {
        load()
    }

    fun retry() {
        // Retrying is ignored while loading or ready, so it never starts a second fetch.
        if (loaded.value is Load.Failed) load()
    }

    /** Reads the board again when the screen comes back (e.g. from the work form «Выполнено» opens). */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    fun snooze(reminderId: String, days: Int) {
        act(reminderId) {
            // The same (reminder, days) replays under one key, so a retry does not
            // shift the date a second time; a different choice mints a new key.
            val keyed = snoozeKey.keyFor(reminderId to days, newId)
            // Stored before the call so that, if the call throws, a retry of the same choice
            // reuses this key.
            snoozeKey = keyed
            // newId must produce UUID text, because UUID.fromString rejects anything else.
            client.snoozeReminder(propertyId, reminderId, ReminderSnooze(days, UUID.fromString(keyed.key)))
            // Reached only when the call returns normally. A failure skips this, so the key is
            // kept unless the catch in act drops it.
            snoozeKey = null
        }
    }

    fun disable(reminderId: String) {
        act(reminderId) {
            try {
                client.disableReminder(propertyId, reminderId)
            } catch (e: ApiFailure) {
                // Already gone is the state we wanted.
                if (e.code != ErrorCode.NotFound) throw e
            }
        }
    }

    private fun act(
        reminderId: String,
        call: suspend () -> Unit,
    ) {
        // Only one action runs at a time. A tap while another is in flight is dropped, not queued.
        if (current.value.acting != null) return

        current.update { it.copy(acting = reminderId, notice = null) }
        viewModelScope.launch {
            try {
                call()
            } catch (e: ApiFailure) {
                // The server's detail is preferred over the generic text.
                current.update { it.copy(acting = null, notice = e.detail ?: e.shownText()) }
                // A stale or missing reminder means the board the client saw no longer
                // matches the server: drop a snooze key that can never stick and reconcile.
                if (e.code == ErrorCode.Stale || e.code == ErrorCode.NotFound) {
                    snoozeKey = null
                    // The error text stays on state while the board is refetched.
                    reload()
                }
                return@launch
            }
            current.update { it.copy(acting = null) }
            // Only drop the row once the server has confirmed the action.
            loaded.update { if (it is Load.Ready) Load.Ready(it.value.without(reminderId)) else it }
            onChanged()
        }
    }

    private fun load() {
        // Set synchronously so a second retry before the fetch finishes sees Loading and does
        // nothing.
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        loaded.value =
            try {
                Load.Ready(client.attention(propertyId))
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
    }
}

private fun Wire.Attention.without(reminderId: String): Wire.Attention =
    copy(
        overdue = overdue.filterNot { it.id == reminderId },
        soon = soon.filterNot { it.id == reminderId },
    )

/**
 * Where an attention row goes. Incidents have a screen; an asset opens its detail. A row
 * with neither link has nowhere to go.
 *
 * Every target is a property-scoped route, so the [propertyId] is threaded in rather than
 * read off the link.
 */
fun AttentionLink.screen(propertyId: String): AppScreen? =
    when {
        // When both links are present, the incident wins.
        incidentId != null -> AppScreen.Incidents(propertyId)
        asset != null -> AppScreen.Asset(propertyId, asset.id.toString())
        else -> null
    }

fun Wire.Attention.isEmpty(): Boolean = overdue.isEmpty() && soon.isEmpty() && incidents.isEmpty() && warranties.isEmpty()
