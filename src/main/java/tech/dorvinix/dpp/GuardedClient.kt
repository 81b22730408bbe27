package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.MePatch

// Wraps a DppClient and reports fatal API failures from its calls.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    /** Run a call and report a lost session or a required upgrade, then re-throw. */
    private inline fun <T> guard(block: () -> T): T {
        // Because guard is inline, the block may call suspend functions. Failures other than these
        // two pass through unreported.
        try {
            return block()
        } catch (failure: ApiFailure.SessionExpired) {
            fatal.report(failure)
            // Re-thrown after reporting so callers still get the failure and handle it themselves.
            throw failure
        } catch (failure: ApiFailure.UpgradeRequired) {
            fatal.report(failure)
            throw failure
        }
    }

    override suspend fun login(email: String, invite: String?, confirmEmail: Boolean) =
        guard { inner.login(email, invite, confirmEmail) }

    override suspend fun completeLogin(requestId: String, code: String) =
        guard { inner.completeLogin(requestId, code) }

    // Logging out is passed through without reporting failures.
    override suspend fun logout(token: String) = inner.logout(token)

    /**
     * Also unguarded, so an expired session during logout-all is never reported.
     */
    override suspend fun logoutAll(token: String) = inner.logoutAll(token)

    override suspend fun me() = guard { inner.me() }

    override suspend fun patchMe(patch: MePatch) = guard { inner.patchMe(patch) }

    override suspend fun sendFeedback(feedback: FeedbackSend) =
        guard { inner.sendFeedback(feedback) }

    override suspend fun uploadFeedbackAttachment(body: UploadBody) =
        guard { inner.uploadFeedbackAttachment(body) }
}
