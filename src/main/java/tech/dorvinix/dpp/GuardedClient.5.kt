package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.Settled

/*
 * Forwards the asset, draft and confirmation calls to the inner client and reports
 * expired sessions and required upgrades to the fatal handler before rethrowing them.
 */
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun assetForm(propertyId: String, assetId: String): AssetForm =
        try {
            // Any other failure from the inner client passes straight through without reaching the
            // fatal handler.
            inner.assetForm(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            // The report comes before the rethrow, so the handler runs even if the caller later
            // swallows the exception.
            fatal.report(expired)
            // The same instance is rethrown, so callers still get the original failure and can
            // react to it locally.
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun patchAsset(
        propertyId: String,
        assetId: String,
        patch: AssetPatch,
    ): Wire.Asset =
        try {
            inner.patchAsset(propertyId, assetId, patch)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun drafts(
        propertyId: String,
        draftId: String?,
        opened: Boolean,
    ): Wire.Drafts =
        try {
            // Draft listing gets the same report-then-rethrow handling as the other calls.
            inner.drafts(propertyId, draftId, opened)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun confirmDraft(
        propertyId: String,
        draftId: String,
        confirm: DraftConfirm,
    ): Settled =
        try {
            inner.confirmDraft(propertyId, draftId, confirm)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun confirmDocumentDraft(
        propertyId: String,
        draftId: String,
        confirm: DocumentDraftConfirm,
    ): Settled =
        try {
            inner.confirmDocumentDraft(propertyId, draftId, confirm)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

}
