package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.Place

/**
 * Every method goes through guard, so these failures reach fatal whichever caller catches them
 * afterwards.
 */
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    // Reports session and upgrade failures to the fatal handler, then rethrows them.
    private inline fun <T> guard(block: () -> T): T {
        // Only these two failures are reported; other ApiFailure kinds and other exceptions,
        // cancellation included, propagate without reaching fatal.
        try {
            return block()
        } catch (e: ApiFailure.SessionExpired) {
            // Reporting before the rethrow means fatal hears of it even if the caller swallows the
            // exception.
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }
    }

    /**
     * guard is inline, which lets its lambda call suspending inner methods.
     */
    override suspend fun locations(propertyId: String): Locations = guard { inner.locations(propertyId) }

    override suspend fun createLocation(propertyId: String, title: String, parentId: String, clientEventId: String): Location =
        guard { inner.createLocation(propertyId, title, parentId, clientEventId) }

    override suspend fun place(propertyId: String, locationId: String): Place =
        guard { inner.place(propertyId, locationId) }

    override suspend fun renameLocation(propertyId: String, locationId: String, title: String): Location =
        guard { inner.renameLocation(propertyId, locationId, title) }

    override suspend fun deleteLocation(propertyId: String, locationId: String) =
        guard { inner.deleteLocation(propertyId, locationId) }

    override suspend fun createAsset(propertyId: String, create: AssetCreate): Wire.Asset =
        guard { inner.createAsset(propertyId, create) }
}
