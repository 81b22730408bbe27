package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ProblemAccepted
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.Transcript

// Forwards calls to the inner client and reports session and upgrade
// failures to the fatal handler before rethrowing them.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {
    /**
     * Only SessionExpired and UpgradeRequired are caught; every other failure, including coroutine
     * cancellation, passes to the caller without reaching the fatal handler. The other methods
     * follow the same pattern.
     */
    override suspend fun askThread(id: String): Wire.AskThread =
        try {
            inner.askThread(id)
        } catch (e: ApiFailure.SessionExpired) {
            // Reporting happens before the rethrow, so the handler sees the failure first. If
            // report itself throws, that exception replaces this one.
            fatal.report(e)
            // Rethrowing keeps the call failed for the caller, so it never gets a result after a
            // fatal report.
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun transcribe(propertyId: String, surface: Surface, wav: ByteArray): Transcript =
        try {
            inner.transcribe(propertyId, surface, wav)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun startProblem(propertyId: String, text: String, assetId: String?): ProblemAccepted =
        try {
            inner.startProblem(propertyId, text, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun addProblemMessage(id: String, text: String?, mediaId: String?): ProblemAccepted =
        try {
            inner.addProblemMessage(id, text, mediaId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun pickProblem(id: String, candidate: ProblemCandidate): ProblemAccepted =
        try {
            inner.pickProblem(id, candidate)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun unpinProblem(id: String): ProblemAccepted =
        try {
            inner.unpinProblem(id)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }
}
