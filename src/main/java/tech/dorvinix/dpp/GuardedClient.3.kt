package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetKinds
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.Tags

// Suspend calls that forward to the inner client and report session and
// upgrade failures to the fatal handler before rethrowing them.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    /**
     * Declares the two failures this wrapper rethrows, for callers outside Kotlin that need
     * checked exceptions listed.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun modelSchedule(propertyId: String, assetId: String): ModelSchedule {
        // Only session expiry and required upgrade reach the fatal handler; every other failure,
        // including other ApiFailure cases, passes through unreported.
        try {
            return inner.modelSchedule(propertyId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            // Report first, then rethrow the same exception, so the handler learns of it even if
            // the caller catches it and the caller still sees the failure.
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun applyModelSchedule(propertyId: String, assetId: String, apply: ModelScheduleApply): Wire.Asset {
        try {
            return inner.applyModelSchedule(propertyId, assetId, apply)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun dismissScheduleOffer(propertyId: String, assetId: String, offerId: String): Wire.Asset {
        try {
            return inner.dismissScheduleOffer(propertyId, assetId, offerId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun digest(propertyId: String): Wire.PropertyDigest {
        try {
            return inner.digest(propertyId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    /**
     * Wrapped like the property calls, so these failures are reported here too.
     */
    override suspend fun assetKinds(): AssetKinds {
        try {
            return inner.assetKinds()
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    override suspend fun tags(propertyId: String): Tags {
        try {
            return inner.tags(propertyId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

}
