package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.shownText

/**
 * Loads the digest for one property.
 */
class DigestViewModel(
    private val client: DppClient,
    private val propertyId: String,
) : ViewModel() {
    private val current = MutableStateFlow<Load<Wire.PropertyDigest>>(Load.Loading)

    val state: StateFlow<Load<Wire.PropertyDigest>> = current.asStateFlow()

    private var loading: Job? = null

    /**
     * A refresh that FAILED while a digest was already on screen. Kept OFF [current] on
     * purpose: putting it there would swap the digest for a failure screen and discard what the
     * user is looking at. `null` means "no failure to show".
     */
    private val refreshFailed = MutableStateFlow<String?>(null)

    val refreshFailure: StateFlow<String?> = refreshFailed.asStateFlow()

    /**
     * A reload was requested while one was already in flight, so it owes one more pass. Without
     * this, two reloads landing close together lose the second.
     */
    private var stale = false

    init {
        load()
    }

    /**
     * Reload the digest. Safe to call freely: a call made while a load is in flight is merged
     * into it rather than stacked.
     */
    fun reload() {
        if (loading?.isActive == true) {
            stale = true
        } else {
            load()
        }
    }

    private fun load() {
        // Loading replaces the screen only when no digest is ready yet. A refresh over a Ready
        // digest keeps the old figures visible until the new result arrives.
        if (current.value !is Load.Ready) current.value = Load.Loading
        // Each load starts with no refresh note, so a note from an earlier failed refresh never
        // outlives a later attempt.
        refreshFailed.value = null
        loading = viewModelScope.launch {
            while (true) {
                // This is cleared at the top of every pass, so only a reload() made during this
                // fetch forces another pass.
                stale = false
                val loaded: Load<Wire.PropertyDigest> = try {
                    Load.Ready(client.digest(propertyId))
                } catch (failure: ApiFailure) {
                    Load.Failed(failure.shownText())
                }

                // A reload was requested while this fetch ran: drop its result and fetch again.
                if (stale) continue

                // A failed REFRESH over figures already on screen is a note, not a replacement.
                // A first load has nothing to show, so it is the whole screen.
                if (loaded is Load.Failed && current.value is Load.Ready) {
                    refreshFailed.value = loaded.title
                } else {
                    current.value = loaded
                }
                return@launch
            }
        }
    }

    /**
     * Fetch again after a failed load or refresh; does nothing otherwise.
     */
    fun retry() {
        // A failed first load lives in current, but a failed refresh lives only in refreshFailed,
        // so both must be checked.
        if (current.value is Load.Failed || refreshFailed.value != null) reload()
    }
}
