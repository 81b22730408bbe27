package tech.dorvinix.dpp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.session.SessionStore

/**
 * Root navigation stack and session lifecycle.
 *
 * An expired session unwinds the whole stack to login: it can happen from any
 * depth, and Back cannot resurrect a screen built on a token the server has
 * already rejected.
 */
class AppViewModel(
    private val session: SessionStore,
    fatal: Flow<ApiFailure>,
    private val revoke: suspend (String) -> Unit = {},
    private val revokeAll: suspend (String) -> Unit = {},
) : ViewModel() {

    private val stackState = MutableStateFlow<List<AppScreen>>(listOf(AppScreen.Starting))
    private val current = MutableStateFlow<AppScreen>(AppScreen.Starting)
    // Unlimited buffer, so trySend fails only once the channel is closed, and an ID sent before
    // the lower screen collects is kept rather than dropped.
    private val attached = Channel<String>(Channel.UNLIMITED)
    val screen: StateFlow<AppScreen> = current.asStateFlow()
    val screens: StateFlow<List<AppScreen>> = stackState.asStateFlow()
    // Media IDs picked on a screen above, delivered after that screen is popped.
    val attachments = attached.receiveAsFlow()

    init {
        viewModelScope.launch {
            val first = if (session.load() != null) AppScreen.Properties else AppScreen.Login
            // load() suspends; if a fatal failure or navigation has already replaced Starting
            // meanwhile, that stack is kept.
            if (stack.last() is AppScreen.Starting) {
                show(listOf(first))
            }
        }
        viewModelScope.launch { fatal.collect(::onFatal) }
    }

    private val stack get() = stackState.value
    // While Upgrade is on top, every navigation call is ignored, so nothing can leave that screen.
    private val upgrading get() = stack.last() is AppScreen.Upgrade

    fun attach(mediaId: String) {
        // The ID is sent only when a screen was actually popped, so it reaches the screen below.
        if (back()) attached.trySend(mediaId)
    }

    fun open(next: AppScreen) {
        if (!upgrading) show(stack + next)
    }

    /** Returns true when there was anywhere to go back to. */
    fun back(): Boolean = when {
        upgrading -> false
        stack.size > 1 -> {
            show(stack.dropLast(1))
            true
        }

        else -> false
    }

    fun signedIn() {
        if (!upgrading) show(listOf(AppScreen.Properties))
    }

    /** Swap the top destination without growing the stack. */
    fun replace(next: AppScreen) {
        if (!upgrading) show(stack.dropLast(1) + next)
    }

    /**
     * Change the active bottom destination. The stack keeps Properties at the
     * root if it was there, then the property's Home, then [next].
     */
    fun tab(next: AppScreen) {
        if (upgrading) return
        // No extra Home when next is that Home itself: Home(p) gives [Properties, Home(p)], not a
        // duplicate.
        val property = next.propertyId?.let(AppScreen::Home)?.takeIf { it != next }
        // Empty unless the root is Properties.
        val base = stack.take(1).filter { it == AppScreen.Properties }
        show(base + listOfNotNull(property) + next)
    }

    /** A deliberate sign-out clears local auth, then revokes the token. */
    fun signOut() { leave(revoked = true) }

    /** Revoke every device before clearing only the device that made the call. */
    fun signOutEverywhere(onFailure: (String) -> Unit) {
        // Captured before launching, so a token stored later is never the one revoked.
        val expected = session.token()
        if (expected == null) {
            leave(revoked = false)
            return
        }
        viewModelScope.launch {
            try {
                revokeAll(expected)
            } catch (error: ApiFailure.SessionExpired) {
                // The target token is already dead; clear the local copy below.
            } catch (error: ApiFailure.UpgradeRequired) {
                // Local auth is kept; the upgrade screen takes over.
                onFatal(error)
                return@launch
            } catch (error: ApiFailure) {
                // Only a definitive server rejection may clear local auth.
                onFailure(error.shownText())
                return@launch
            }
            // Another session may have been stored meanwhile; leave it alone.
            if (session.token() != expected) return@launch
            session.clear()
            if (!upgrading) show(listOf(AppScreen.Login))
        }
    }

    /**
     * Clears local auth and returns to login; when [revoked] is set, the old
     * token is then revoked on a best-effort basis.
     */
    private fun leave(revoked: Boolean) {
        // Read before clear() removes it.
        val expected = session.token()
        viewModelScope.launch {
            // Cleared before the network call, so logout never waits on revoke.
            session.clear()
            if (!upgrading) show(listOf(AppScreen.Login))
            if (revoked && expected != null) {
                try {
                    revoke(expected)
                } catch (error: ApiFailure) {
                    // The session is already gone from this device; a failed
                    // revoke must not undo the logout.
                }
            }
        }
    }

    private fun onFatal(failure: ApiFailure) {
        when (failure) {
            is ApiFailure.UpgradeRequired -> if (!upgrading) show(listOf(AppScreen.Upgrade(failure.downloadUrl)))
            is ApiFailure.SessionExpired -> leave(revoked = false)
            else -> Unit
        }
    }

    private fun show(next: List<AppScreen>) {
        stackState.value = next
        // The stack is written first; screen is always the last entry of screens.
        current.value = next.last()
    }
}
