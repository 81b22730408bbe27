package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Assets
import tech.dorvinix.dpp.api.model.Properties
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.api.model.PropertyCreate

// Forwards each call to the inner client; session-expired and upgrade-required
// failures are reported to the fatal handler and then rethrown.
internal class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {
    /**
     * Only these two ApiFailure types are intercepted; any other exception, including coroutine
     * cancellation, reaches the caller with no report.
     */
    override suspend fun properties(): Properties = try {
        inner.properties()
    } catch (expired: ApiFailure.SessionExpired) {
        // The report runs before the rethrow, so the fatal handler sees the failure even if the
        // caller catches it. Rethrowing the same instance keeps its type for the caller's catch
        // blocks.
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createProperty(property: PropertyCreate): Property = try {
        inner.createProperty(property)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    override suspend fun assets(propertyId: String): Assets = try {
        inner.assets(propertyId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun asset(propertyId: String, assetId: String): Wire.Asset = try {
        inner.asset(propertyId, assetId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    override suspend fun acceptManual(propertyId: String, assetId: String, offerId: String): Wire.Asset = try {
        inner.acceptManual(propertyId, assetId, offerId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    override suspend fun dismissManual(propertyId: String, assetId: String, offerId: String): Wire.Asset = try {
        inner.dismissManual(propertyId, assetId, offerId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }
}
