/*
 * Drives the two-step sign-in screen as one immutable LoginState in a StateFlow. The setters edit
 * fields and clear their errors, requestCode moves to the code step with a fresh request id and
 * attempt count, and submitCode saves the returned session before calling onSignedIn. Server field
 * errors, address suggestions and retry-after waits from either call are folded back into that
 * state. A retry-after starts a per-second countdown kept in waitSeconds.
 */
package tech.dorvinix.dpp.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.session.SessionStore
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Sign-in by a one-time code from the mail: request a code for the address (with an optional
 * invite), then enter it. On success the session is saved and [onSignedIn] runs.
 */
class LoginViewModel(
    private val client: DppClient,
    private val session: SessionStore,
    private val onSignedIn: () -> Unit,
) : ViewModel(), LoginActions {
    private val current = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = current.asStateFlow()
    private var countdown: Job? = null

    /**
     * Editing the address drops an earlier confirmation, so a new address is checked again rather
     * than forced through.
     */
    override fun setEmail(value: String) =
        current.update { it.copy(email = value, emailError = null, suggestion = null, emailConfirmed = false) }

    override fun toggleInvite() = current.update { it.copy(inviteOpen = !it.inviteOpen) }

    override fun setInvite(value: String) = current.update { it.copy(invite = value, inviteError = null) }

    override fun setCode(value: String) = current.update { it.copy(code = value, codeRejected = false) }

    override fun acceptSuggestion() {
        val suggested = current.value.suggestion ?: return
        // requestCode reads current.value, so it sends the suggested address set here.
        current.update { it.copy(email = suggested.email, suggestion = null) }
        requestCode()
    }

    /** Sends the code to the address exactly as typed, despite the suggestion. */
    override fun confirmEmail() {
        current.update { it.copy(emailConfirmed = true, suggestion = null) }
        requestCode()
    }

    override fun changeEmail() = current.update {
        // Clearing requestId makes submitCode return early until a new code is requested; the
        // typed email stays for editing.
        it.copy(step = LoginStep.Email, code = "", requestId = null, expiresAt = null, error = null, spent = false)
    }

    override fun requestCode() {
        // A snapshot taken before busy is set; the call sends these values even if the fields
        // change while it runs.
        val asked = current.value
        if (!asked.canRequest) return
        current.update { it.copy(busy = true, error = null, emailError = null, inviteError = null) }
        viewModelScope.launch {
            try {
                // A blank invite is sent as null rather than as an empty string.
                val accepted = client.login(asked.email.trim(), asked.invite.trim().ifBlank { null }, asked.emailConfirmed)
                current.update {
                    it.copy(
                        step = LoginStep.Code, busy = false, code = "", error = null, codeRejected = false,
                        requestId = accepted.requestId.toString(), expiresAt = accepted.expiresAt.toInstant(),
                        attemptsLeft = LoginState.ATTEMPTS, spent = false, suggestion = null,
                    )
                }
            } catch (e: ApiFailure) {
                val fields = fieldErrors(e)
                current.update {
                    it.copy(
                        busy = false,
                        suggestion = e.suggestion,
                        emailError = fields["email"],
                        inviteError = fields["invite"],
                        // A suggestion or a field error says it all; other failures get the banner.
                        error = if (e.suggestion != null || fields.isNotEmpty()) null else e.shownText(),
                    )
                }
                // Starts the resend countdown when the server named a wait.
                e.retryAfterMs?.let(::holdResend)
            }
        }
    }

    override fun submitCode() {
        val entered = current.value
        val requestId = entered.requestId ?: return
        if (!entered.canSubmit) return
        current.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // The session is stored before onSignedIn runs, so the next screen's requests
                // already carry the new token.
                session.save(client.completeLogin(requestId, entered.code.trim()))
                current.update { it.copy(busy = false) }
                onSignedIn()
            } catch (e: ApiFailure) {
                val rejected = e.code == ErrorCode.LoginFailed
                // Only a rejected code spends an attempt. E.g. with one attempt left, a
                // LoginFailed gives left 0, so attemptsLeft shows 0 and spent becomes true.
                // Network or server failures leave the count alone.
                val left = if (rejected) entered.attemptsLeft - 1 else entered.attemptsLeft
                current.update {
                    it.copy(
                        busy = false, error = e.shownText(), codeRejected = rejected,
                        attemptsLeft = maxOf(left, 0), spent = left <= 0,
                    )
                }
                // A retry-after on a failed submit starts the same countdown.
                e.retryAfterMs?.let(::holdResend)
            }
        }
    }

    /** Counts the wait before another code may be requested down to zero, a second at a time. */
    private fun holdResend(millis: Long) {
        // Cancelling the running countdown keeps two loops from each subtracting a second.
        countdown?.cancel()
        // Rounds up to whole seconds, so a partial second still counts: 1500 ms shows 2, 1000 ms
        // shows 1, 1 ms shows 1.
        current.update { it.copy(waitSeconds = ((millis + 999) / 1000).toInt()) }
        countdown = viewModelScope.launch {
            // The loop stops at zero, and the job lives in viewModelScope, so it ends with the
            // view model.
            while (current.value.waitSeconds > 0) {
                delay(1000)
                current.update { it.copy(waitSeconds = it.waitSeconds - 1) }
            }
        }
    }
}
