package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ProblemAccepted
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

// Its methods forward calls to the wrapped client and report session and upgrade failures
// to the fatal handler before rethrowing.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {
    /**
     * Session expiry and required upgrades are reported to the fatal-failure channel before
     * being rethrown to the caller.
     */
    private inline fun <T> guard(block: () -> T): T =
        try {
            // Because guard is inline, the block's suspend calls run inside the calling suspend
            // override with no extra lambda. Any other ApiFailure passes through without being
            // reported.
            block()
        } catch (thrown: ApiFailure.SessionExpired) {
            // Reporting comes before the rethrow, so the fatal handler sees the failure even if
            // the caller catches and drops it.
            fatal.report(thrown)
            // Rethrowing keeps the failure visible to the caller, so the call never appears to
            // succeed.
            throw thrown
        } catch (thrown: ApiFailure.UpgradeRequired) {
            fatal.report(thrown)
            throw thrown
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun retryProblem(id: String): ProblemAccepted = guard { inner.retryProblem(id) }

    override suspend fun problem(id: String): Wire.Problem = guard { inner.problem(id) }

    override suspend fun works(
        propertyId: String,
        assetId: String,
    ): Wire.Works = guard { inner.works(propertyId, assetId) }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createWork(
        propertyId: String,
        work: WorkCreate,
    ): Wire.Work = guard { inner.createWork(propertyId, work) }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteWork(
        propertyId: String,
        workId: String,
    ): Unit = guard { inner.deleteWork(propertyId, workId) }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun parseWork(
        propertyId: String,
        parse: WorkParse,
    ): Wire.WorkParsed = guard { inner.parseWork(propertyId, parse) }
}
