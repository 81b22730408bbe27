package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Wire

// Forwards calls to the inner client; session and upgrade failures are reported to the fatal handler
// and then rethrown.
public class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    public override suspend fun attention(propertyId: String): Wire.Attention =
        guard { inner.attention(propertyId) }

    public override suspend fun search(propertyId: String, query: String): Wire.Search =
        guard { inner.search(propertyId, query) }

    public override suspend fun shareForm(propertyId: String, scope: ShareScope, scopeId: String): Wire.ShareForm =
        guard { inner.shareForm(propertyId, scope, scopeId) }

    public override suspend fun createShare(
        propertyId: String,
        scope: ShareScope,
        scopeId: String,
        blocks: List<String>,
        question: String?,
        ttlDays: Int,
        replace: String?,
    ): Wire.ShareCreated =
        guard { inner.createShare(propertyId, scope, scopeId, blocks, question, ttlDays, replace) }

    public override suspend fun revokeShare(propertyId: String, grantId: String): Wire.Share =
        guard { inner.revokeShare(propertyId, grantId) }

    /**
     * Inline so the lambda can call the inner client's suspend functions. Only SessionExpired and
     * UpgradeRequired are reported; every other exception passes through unreported.
     */
    private inline fun <T> guard(block: () -> T): T =
        try {
            block()
        } catch (e: ApiFailure.SessionExpired) {
            // Report comes first, then the same exception is rethrown, so callers still see the
            // failure after the handler has run.
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
}
