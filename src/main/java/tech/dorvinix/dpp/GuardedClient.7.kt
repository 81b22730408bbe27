package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.MediaAccepted

// Forwards calls to the inner client and reports session and upgrade failures to the fatal handler
// before rethrowing them.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    /**
     * The annotation declares the two rethrown failures to non-Kotlin callers. It does not change
     * what Kotlin code may catch.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun uploadMedia(
        propertyId: String, purpose: Purpose, body: UploadBody, recognize: Boolean, assetId: String?,
    ): MediaAccepted =
        try {
            // Only these two failures are intercepted. Any other ApiFailure or exception from the
            // inner client passes through without reaching the fatal handler.
            inner.uploadMedia(propertyId, purpose, body, recognize, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            // The handler sees the failure before the caller's own catch runs. Rethrowing the same
            // instance leaves the caller's error path unchanged.
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * Same wrapping as uploadMedia, so a status poll that hits an expired session or a required
     * upgrade is reported like any other call.
     */
    override suspend fun media(id: String): Wire.MediaStatus =
        try {
            inner.media(id)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun gallery(propertyId: String): Wire.Gallery =
        try {
            inner.gallery(propertyId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun startAsk(propertyId: String, question: String, assetId: String?): AskAccepted =
        try {
            inner.startAsk(propertyId, question, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun continueAsk(id: String, question: String): AskAccepted =
        try {
            inner.continueAsk(id, question)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun retryAsk(id: String): AskAccepted =
        try {
            inner.retryAsk(id)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

}
