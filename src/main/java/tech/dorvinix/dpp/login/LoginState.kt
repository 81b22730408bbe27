package tech.dorvinix.dpp.login

import java.time.Instant
import tech.dorvinix.dpp.api.model.EmailSuggestion

/**
 * UI state for the login flow.
 */
data class LoginState(
    val step: LoginStep = LoginStep.Email,
    val email: String = "",
    val invite: String = "",
    val inviteOpen: Boolean = false,
    /** Code entry; it can be submitted once it has [CODE_LENGTH] characters. */
    val code: String = "",
    val requestId: String? = null,
    val expiresAt: Instant? = null,
    val attemptsLeft: Int = ATTEMPTS,
    /** The current code can no longer be submitted. */
    val spent: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val codeRejected: Boolean = false,
    val emailError: String? = null,
    val inviteError: String? = null,
    /** Suggested correction for the entered email. */
    val suggestion: EmailSuggestion? = null,
    val emailConfirmed: Boolean = false,
    /** Seconds until a code can be requested again. */
    val waitSeconds: Int = 0,
) {
    /**
     * A request needs a non-blank email, no call in flight and a zero wait, so a whitespace-only
     * email keeps it false.
     */
    val canRequest: Boolean get() = email.isNotBlank() && !busy && waitSeconds == 0

    /**
     * The length must equal CODE_LENGTH exactly. attemptsLeft is not checked here; only spent
     * blocks a full code.
     */
    val canSubmit: Boolean get() = code.length == CODE_LENGTH && !spent && !busy

    companion object {
        const val ATTEMPTS = 5
        const val CODE_LENGTH = 8
    }
}
