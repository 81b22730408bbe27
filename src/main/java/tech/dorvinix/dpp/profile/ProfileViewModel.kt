package tech.dorvinix.dpp.profile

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
import tech.dorvinix.dpp.api.model.MePatch
import tech.dorvinix.dpp.shownText

/** Owns load, the inline reminder toggle and sign-out. */
class ProfileViewModel(
    private val client: DppClient,
    private val signOutEverywhere: (onError: (String) -> Unit) -> Unit,
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<Profile>>(Load.Loading)
    val state: StateFlow<Load<Profile>> = loaded.asStateFlow()

    private val acting = MutableStateFlow(ProfileActions())
    val actions: StateFlow<ProfileActions> = acting.asStateFlow()

    init { load() }

    fun retry() {
        // Only from Failed, so a load in flight or a Ready profile is never restarted.
        if (loaded.value is Load.Failed) load()
    }

    /** Flips reminder emails; if the save fails the loaded profile stays as it was and the error is shown. */
    fun toggleReminderEmails() {
        val current = (loaded.value as? Load.Ready)?.value ?: return
        // Blocks overlapping saves and any save once sign-out has started.
        if (acting.value.saving || acting.value.leaving) return
        acting.update { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            try {
                val me = client.patchMe(MePatch(reminderEmails = !current.me.reminderEmails))
                // Keeps the already loaded properties and takes `me` as the server returned it,
                // not as computed locally.
                loaded.value = Load.Ready(current.copy(me = me))
                acting.update { it.copy(saving = false) }
            } catch (failure: ApiFailure) {
                acting.update { it.copy(saving = false, notice = failure.shownText()) }
            }
        }
    }

    fun signOutEverywhere() {
        if (acting.value.leaving) return
        acting.update { it.copy(leaving = true, notice = null) }
        // Only the error callback clears `leaving`; after a successful sign-out it stays true, so
        // later toggles and repeat sign-outs are ignored.
        signOutEverywhere { message -> acting.update { it.copy(leaving = false, notice = message) } }
    }

    /** Reads the profile again when it is shown once more (a property may have been added). */
    fun refresh() {
        if (loaded.value is Load.Ready) load(shown = true)
    }

    private fun load(shown: Boolean = false) {
        if (!shown) loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                Load.Ready(profile(client))
            } catch (failure: ApiFailure) {
                Load.Failed(failure.shownText())
            }
        }
    }
}

/** Fetches `me` and `properties` concurrently; a failure in either fails the whole load. */
private suspend fun profile(client: DppClient): Profile = coroutineScope {
    // Inside `coroutineScope`, a failure in one request cancels the other.
    val me = async { client.me() }
    val properties = async { client.properties().items }
    Profile(me = me.await(), properties = properties.await())
}
