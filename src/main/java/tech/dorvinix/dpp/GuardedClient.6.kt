package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.MergeOptions
import tech.dorvinix.dpp.api.model.MergeRequest

/**
 * The one seam that converts the contract's fatal failures into a signal the
 * app can act on. SESSION_EXPIRED and UPGRADE_REQUIRED are reported to
 * [FatalFailures] and then rethrown, leaving the single reaction to it.
 *
 * Everything else passes through untouched.
 */
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    // region session

    override suspend fun header(): Wire.SessionHeader = guarding { header() }

    override suspend fun reset() = guarding { reset() }

    // endregion
    // region read

    override suspend fun whoami(): Wire.WhoamiResponse = guarding { whoami() }

    override suspend fun properties(): List<Wire.Property> = guarding { properties() }

    override suspend fun property(id: String): Wire.PropertyDetail = guarding { property(id) }

    override suspend fun feed(): Wire.FeedResponse = guarding { feed() }

    override suspend fun search(propertyId: String, query: String): Wire.SearchResponse =
        guarding { search(propertyId, query) }

    // endregion
    // region write

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun rejectDraft(propertyId: String, draftId: String) =
        guarding { rejectDraft(propertyId, draftId) }

    override suspend fun mergeOptions(propertyId: String, assetId: String): MergeOptions =
        guarding { mergeOptions(propertyId, assetId) }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun merge(
        propertyId: String,
        assetId: String,
        targetId: String,
        origin: MergeRequest.Origin,
    ): Wire.Merged = guarding { merge(propertyId, assetId, targetId, origin) }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun undoMerge(propertyId: String, assetId: String): Wire.Restored =
        guarding { undoMerge(propertyId, assetId) }

    override suspend fun improve(propertyId: String): Improve = guarding { improve(propertyId) }

    // endregion
    // region media

    @Throws(ApiFailure::class)
    override suspend fun bytes(pathOrUrl: String): ByteArray = guarding { bytes(pathOrUrl) }

    // endregion

    private suspend inline fun <T> guarding(crossinline call: suspend DppClient.() -> T): T =
        try {
            // Inside each lambda the receiver is the DppClient passed here, so a bare call like
            // header() resolves to inner rather than recursing into this wrapper.
            inner.call()
        } catch (failure: ApiFailure) {
            // Other ApiFailure types are rethrown unchanged and never reported; exceptions that
            // are not ApiFailure, cancellation included, are not caught here at all.
            when (failure) {
                is ApiFailure.SessionExpired, is ApiFailure.UpgradeRequired -> {
                    // Reporting happens before the rethrow, so the app's reaction starts while the
                    // caller still sees the failure and never treats the call as having succeeded.
                    fatal.report(failure)
                    throw failure
                }
                else -> throw failure
            }
        }
}
