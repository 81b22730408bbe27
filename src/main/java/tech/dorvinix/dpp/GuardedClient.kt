/*
 * Passes every call through to a wrapped DppClient and returns its result unchanged, but first
 * hands any SessionExpired or UpgradeRequired failure to a shared FatalFailures handler, then
 * rethrows the same object. The two logout calls are the only forwards that skip this step. Three
 * routes do the same job: the inline guard helper, the receiver-lambda guarding helper, and
 * hand-written try/catch blocks. They differ only in form: guarding catches every ApiFailure and
 * then sorts it, while the others catch just the two fatal types. The class keeps no state beyond
 * its two constructor references, so no call order is required.
 */
package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetKinds
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.Assets
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.MePatch
import tech.dorvinix.dpp.api.model.MediaAccepted
import tech.dorvinix.dpp.api.model.MergeOptions
import tech.dorvinix.dpp.api.model.MergeRequest
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.Note
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.api.model.Notes
import tech.dorvinix.dpp.api.model.Place
import tech.dorvinix.dpp.api.model.ProblemAccepted
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.Properties
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.api.model.PropertyCreate
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.api.model.ReminderSnooze
import tech.dorvinix.dpp.api.model.ScheduleApply
import tech.dorvinix.dpp.api.model.Settled
import tech.dorvinix.dpp.api.model.Tags
import tech.dorvinix.dpp.api.model.Transcript
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

// Wraps a DppClient and reports fatal API failures from its calls.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {
    /** Run a call and report a lost session or a required upgrade, then re-throw. */
    private inline fun <T> guard(block: () -> T): T {
        // Because guard is inline, the block is copied into each suspend caller. That lets it call
        // suspend functions even though guard itself is not marked suspend.
        try {
            // The block's value is returned as it is. Nothing is cached, transformed or retried,
            // so each call reaches the inner client exactly once.
            return block()
        } catch (failure: ApiFailure.SessionExpired) {
            // report runs before the throw, so the handler sees the failure before any catch in
            // the calling code does. If report itself throws, that exception propagates in place
            // of the original.
            fatal.report(failure)
            // The same instance is rethrown, keeping its type and stack trace, so callers can
            // still catch SessionExpired specifically.
            throw failure
        } catch (failure: ApiFailure.UpgradeRequired) {
            // This is handled the same way as the session case. Any other exception, ApiFailure or
            // not, is not caught in guard and passes straight through.
            fatal.report(failure)
            throw failure
        }
    }

    /**
     * There is no declared return type here, so it is inferred from inner.login through guard's
     * type parameter T. A null invite is forwarded as null.
     */
    override suspend fun login(email: String, invite: String?, confirmEmail: Boolean) =
        guard { inner.login(email, invite, confirmEmail) }

    /**
     * requestId and code are forwarded in this order. Both are String, so swapping them would
     * still compile.
     */
    override suspend fun completeLogin(requestId: String, code: String) =
        guard { inner.completeLogin(requestId, code) }

    // Logging out is passed through without reporting failures.
    override suspend fun logout(token: String) = inner.logout(token)

    /**
     * As with logout, a SessionExpired or UpgradeRequired thrown here reaches the caller without
     * the fatal handler hearing of it.
     */
    override suspend fun logoutAll(token: String) = inner.logoutAll(token)

    /**
     * me takes no arguments, so the guard block is the whole body.
     */
    override suspend fun me() = guard { inner.me() }

    /**
     * The patch is handed on as it was received. This wrapper neither reads nor changes it.
     */
    override suspend fun patchMe(patch: MePatch) = guard { inner.patchMe(patch) }

    /**
     * Feedback goes through guard, so an expired session during sending reaches fatal even if the
     * calling screen catches the exception afterwards.
     */
    override suspend fun sendFeedback(feedback: FeedbackSend) =
        guard { inner.sendFeedback(feedback) }

    /**
     * The upload body is passed to inner once. If that call fails, this wrapper does not retry it.
     */
    override suspend fun uploadFeedbackAttachment(body: UploadBody) =
        guard { inner.uploadFeedbackAttachment(body) }

    // Forwards each call to the inner client; session-expired and upgrade-required
    // failures are reported to the fatal handler and then rethrown.
    override suspend fun properties(): Properties = try {
        // The try is used as an expression, and its value is inner.properties(). Both catch
        // branches end in throw, which has type Nothing, so the declared Properties type still
        // fits.
        inner.properties()
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createProperty(property: PropertyCreate): Property = try {
        // The PropertyCreate request is forwarded untouched, and the created Property is returned
        // exactly as inner produced it.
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
        // propertyId and assetId keep their order. Both are String, so a swap would compile and
        // send each id in the other's place.
        inner.asset(propertyId, assetId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    /**
     * Three String ids go through in the order propertyId, assetId, offerId, matching the inner
     * signature. The compiler would not catch a reordering.
     */
    override suspend fun acceptManual(propertyId: String, assetId: String, offerId: String): Wire.Asset = try {
        inner.acceptManual(propertyId, assetId, offerId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    /**
     * Mirrors acceptManual with the same three ids. The Wire.Asset from inner is returned
     * unchanged.
     */
    override suspend fun dismissManual(propertyId: String, assetId: String, offerId: String): Wire.Asset = try {
        inner.dismissManual(propertyId, assetId, offerId)
    } catch (expired: ApiFailure.SessionExpired) {
        fatal.report(expired)
        throw expired
    } catch (required: ApiFailure.UpgradeRequired) {
        fatal.report(required)
        throw required
    }

    // Suspend calls that forward to the inner client and report session and
    // upgrade failures to the fatal handler before rethrowing them.
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun modelSchedule(propertyId: String, assetId: String): ModelSchedule {
        // This is the block-bodied form. The return sits inside try, so a failure skips it and
        // control goes only through the matching catch.
        try {
            return inner.modelSchedule(propertyId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            // Both statements share a line, but report still completes before the throw.
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    /**
     * Both ids and the ModelScheduleApply payload go to inner in declared order.
     */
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

    /**
     * This uses the same block-bodied pattern as modelSchedule, with offerId as the third String
     * argument.
     */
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

    /**
     * Only propertyId is forwarded. The Wire.PropertyDigest from inner comes back as is.
     */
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
     * assetKinds takes no property id, yet it still goes through the same fatal-failure handling
     * as the property-scoped calls.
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

    /**
     * Tags are requested by propertyId alone. A failure other than the two fatal types passes
     * through uncaught.
     */
    override suspend fun tags(propertyId: String): Tags {
        try {
            return inner.tags(propertyId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e); throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e); throw e
        }
    }

    /**
     * Every method except logout and logoutAll reports these failures (through guard, guarding or
     * a try/catch), so they reach fatal whichever caller catches them afterwards.
     */

    override suspend fun locations(propertyId: String): Locations = guard { inner.locations(propertyId) }

    /**
     * A null parentId is forwarded as null. clientEventId is passed through unchanged, and this
     * wrapper does nothing to detect a repeated value.
     */
    override suspend fun createLocation(propertyId: String, title: String, parentId: String?, clientEventId: String): Location =
        guard { inner.createLocation(propertyId, title, parentId, clientEventId) }

    /**
     * Both ids are forwarded in order, and the Place result is returned untouched.
     */
    override suspend fun place(propertyId: String, locationId: String): Place =
        guard { inner.place(propertyId, locationId) }

    /**
     * title is passed as given, with no trimming or empty check here, so an empty string reaches
     * inner unchanged.
     */
    override suspend fun renameLocation(propertyId: String, locationId: String, title: String): Location =
        guard { inner.renameLocation(propertyId, locationId, title) }

    /**
     * There is no declared type, so the result type is whatever inner.deleteLocation returns,
     * carried through guard's T.
     */
    override suspend fun deleteLocation(propertyId: String, locationId: String) =
        guard { inner.deleteLocation(propertyId, locationId) }

    /**
     * The AssetCreate payload is forwarded unchanged, and the new Wire.Asset is returned from
     * inner.
     */
    override suspend fun createAsset(propertyId: String, asset: AssetCreate): Wire.Asset =
        guard { inner.createAsset(propertyId, asset) }

    /*
     * Forwards the asset, draft and confirmation calls to the inner client and reports
     * expired sessions and required upgrades to the fatal handler before rethrowing them.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun assetForm(propertyId: String, assetId: String): AssetForm =
        try {
            // The value of this expression-bodied try is the function's result.
            inner.assetForm(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * The three arguments are split over lines, but they still go to inner.patchAsset in the same
     * order.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun patchAsset(
        propertyId: String,
        assetId: String,
        patch: AssetPatch,
    ): Wire.Asset =
        try {
            // The AssetPatch is forwarded without inspection. Any merging of fields is left to
            // inner.
            inner.patchAsset(propertyId, assetId, patch)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * draftId may be null and opened is a plain flag. Both reach inner exactly as given.
     */
    override suspend fun drafts(
        propertyId: String,
        draftId: String?,
        opened: Boolean,
    ): Wire.Drafts =
        try {
            inner.drafts(propertyId, draftId, opened)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * This has the same shape as patchAsset. The Settled value from inner is the result.
     */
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

    /**
     * Same as confirmDraft but with a DocumentDraftConfirm. Both return Settled.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun confirmDocumentDraft(
        propertyId: String,
        draftId: String,
        confirm: DocumentDraftConfirm,
    ): Settled =
        try {
            // The confirmation object goes to inner unchanged, with no check that it matches
            // draftId.
            inner.confirmDocumentDraft(propertyId, draftId, confirm)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * The one seam that converts the contract's fatal failures into a signal the
     * app can act on. SESSION_EXPIRED and UPGRADE_REQUIRED are reported to
     * [FatalFailures] and then rethrown, leaving the single reaction to it.
     *
     * Everything else passes through untouched.
     */
    // region write

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun rejectDraft(propertyId: String, draftId: String) =
        guarding { rejectDraft(propertyId, draftId) }

    /**
     * Example: mergeOptions inside the lambda resolves to inner.mergeOptions, so calling this
     * wrapper's mergeOptions does not loop back into itself.
     */
    override suspend fun mergeOptions(propertyId: String, assetId: String): MergeOptions =
        guarding { mergeOptions(propertyId, assetId) }

    /**
     * All four arguments, including the MergeRequest.Origin value, reach the receiver's merge in
     * declared order.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun merge(
        propertyId: String,
        assetId: String,
        targetId: String,
        origin: MergeRequest.Origin,
    ): Wire.Merged = guarding { merge(propertyId, assetId, targetId, origin) }

    /**
     * undoMerge passes only the two ids. The Wire.Restored result is returned unchanged.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun undoMerge(propertyId: String, assetId: String): Wire.Restored =
        guarding { undoMerge(propertyId, assetId) }

    /**
     * The declared Improve type fixes guarding's T, so the lambda must produce that type.
     */
    override suspend fun improve(propertyId: String): Improve = guarding { improve(propertyId) }

    // endregion
    // region media

    @Throws(ApiFailure::class)
    override suspend fun bytes(pathOrUrl: String): ByteArray = guarding { bytes(pathOrUrl) }

    // endregion

    private suspend inline fun <T> guarding(crossinline call: suspend DppClient.() -> T): T =
        try {
            // Inside each lambda the receiver is the DppClient passed here, so a bare call like
            // rejectDraft() resolves to inner rather than recursing into this wrapper.
            inner.call()
        } catch (failure: ApiFailure) {
            // Any ApiFailure lands here first, and the when then decides whether to report it.
            // Exceptions that are not ApiFailure skip this catch entirely.
            when (failure) {
                is ApiFailure.SessionExpired, is ApiFailure.UpgradeRequired -> {
                    // Example: a SessionExpired from inner.rejectDraft matches this branch, is
                    // reported once, and is then thrown as the same object.
                    fatal.report(failure)
                    // Both branches throw the same failure, so the report call is the only
                    // difference the caller's code cannot see.
                    throw failure
                }
                else -> throw failure
            }
        }

    // Forwards calls to the inner client and reports session and upgrade failures to the fatal handler
    // before rethrowing them.
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun uploadMedia(
        propertyId: String, purpose: Purpose, body: UploadBody, recognize: Boolean, assetId: String?,
    ): MediaAccepted =
        try {
            // purpose, body, recognize and a possibly null assetId go through in declared order.
            // body is not touched before inner receives it.
            inner.uploadMedia(propertyId, purpose, body, recognize, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun media(id: String): Wire.MediaStatus =
        try {
            // Media status is looked up by id alone, with no property id involved.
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
            // The gallery is requested by propertyId. Its Wire.Gallery result is returned
            // unchanged.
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
            // question is forwarded unchanged, and a null assetId stays null.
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
            // id and question are both String and go to inner in this order.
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
            // A failure is not retried here, so each call makes exactly one inner.retryAsk.
            inner.retryAsk(id)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    // Forwards calls to the inner client and reports session and upgrade
    // failures to the fatal handler before rethrowing them.
    override suspend fun askThread(id: String): Wire.AskThread =
        try {
            // Reading a thread goes through the same reporting, so even a read-only call can
            // signal an expired session.
            inner.askThread(id)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    override suspend fun transcribe(propertyId: String, surface: Surface, wav: ByteArray): Transcript =
        try {
            // The wav ByteArray is passed on as the same reference. Nothing here checks its
            // length, so an empty array reaches inner.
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
            // text goes through as given, and assetId may be null.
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
            // text and mediaId are both nullable and forwarded as given, even when both are null.
            // No rule that one must be set is enforced here.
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
            // The chosen ProblemCandidate is forwarded untouched along with id.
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
            // Only the id is forwarded. The ProblemAccepted value comes back unchanged.
            inner.unpinProblem(id)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    // Its methods forward calls to the wrapped client and report session and upgrade failures
    // to the fatal handler before rethrowing.

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun retryProblem(id: String): ProblemAccepted = guard { inner.retryProblem(id) }

    /**
     * guard's block type is not a suspend lambda, but calling inner.problem inside it compiles
     * because the block is inlined into this suspend function.
     */
    override suspend fun problem(id: String): Wire.Problem = guard { inner.problem(id) }

    /**
     * A null assetId is forwarded as null. The result type is fixed by the declared Wire.Works.
     */
    override suspend fun works(
        propertyId: String,
        assetId: String?,
    ): Wire.Works = guard { inner.works(propertyId, assetId) }

    /**
     * The WorkCreate payload is forwarded without any change.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createWork(
        propertyId: String,
        work: WorkCreate,
    ): Wire.Work = guard { inner.createWork(propertyId, work) }

    /**
     * Unit is declared explicitly here, so guard's T is Unit.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteWork(
        propertyId: String,
        workId: String,
    ): Unit = guard { inner.deleteWork(propertyId, workId) }

    /**
     * The WorkParse request goes to inner, and its Wire.WorkParsed result is returned.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun parseWork(
        propertyId: String,
        parse: WorkParse,
    ): Wire.WorkParsed = guard { inner.parseWork(propertyId, parse) }

    /**
     * Routes fatal API outcomes (`SessionExpired`, `UpgradeRequired`)
     * to the [FatalFailures] seam and rethrows them. Non-fatal
     * failures propagate untouched.
     */
    override suspend fun incidents(propertyId: String, assetId: String?): Wire.Incidents =
        try {
            // Like works, this passes a possibly null assetId through.
            inner.incidents(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun createIncident(propertyId: String, incident: IncidentCreate): Wire.IncidentRecorded =
        try {
            // The IncidentCreate payload is forwarded, and inner's Wire.IncidentRecorded is the
            // result.
            inner.createIncident(propertyId, incident)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun resolveIncident(
        propertyId: String,
        incidentId: String,
        resolve: IncidentResolve,
    ): Wire.Incident =
        try {
            // The ids and the IncidentResolve payload keep their declared order.
            inner.resolveIncident(propertyId, incidentId, resolve)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * This has a block body with no return value, so the function's type is Unit and the try acts
     * as a statement.
     */
    override suspend fun deleteIncident(propertyId: String, incidentId: String) {
        try {
            // The result of inner.deleteIncident is discarded; only a thrown failure matters here.
            inner.deleteIncident(propertyId, incidentId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }
    }

    override suspend fun parseIncident(propertyId: String, parse: IncidentParse): Wire.IncidentParsed =
        try {
            // The IncidentParse request is forwarded untouched.
            inner.parseIncident(propertyId, parse)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun notes(propertyId: String, assetId: String?): Notes =
        try {
            // A null assetId is forwarded as null.
            inner.notes(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    // Wrappers that forward document and note calls to the inner client and report
    // session or upgrade failures to the fatal handler before rethrowing them.
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createNote(propertyId: String, note: NoteCreate): Note =
        try {
            // The NoteCreate is forwarded unchanged, and the created Note is returned.
            inner.createNote(propertyId, note)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteNote(propertyId: String, noteId: String) = try {
        // The try expression is the whole body, so the inferred return type comes from
        // inner.deleteNote.
        inner.deleteNote(propertyId, noteId)
    } catch (e: ApiFailure.SessionExpired) {
        fatal.report(e)
        throw e
    } catch (e: ApiFailure.UpgradeRequired) {
        fatal.report(e)
        throw e
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun documents(propertyId: String, assetId: String?): Documents =
        try {
            // A null assetId is forwarded as null, and the Documents result passes through.
            inner.documents(propertyId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createDocument(propertyId: String, document: DocumentCreate): Document =
        try {
            // The DocumentCreate payload goes to inner without any change.
            inner.createDocument(propertyId, document)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteDocument(propertyId: String, documentId: String) =
        try {
            // With no declared type, the result type is whatever inner.deleteDocument returns.
            inner.deleteDocument(propertyId, documentId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun linkDocument(propertyId: String, documentId: String, assetId: String): Document =
        try {
            // The three String ids go through in the order propertyId, documentId, assetId. A swap
            // would still compile.
            inner.linkDocument(propertyId, documentId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    /*
     * Forwards the schedule, reminder and reminder-form calls to the wrapped client
     * and reports session-expired and upgrade-required failures to the fatal-failure
     * handler before rethrowing them.
     */
    override suspend fun schedule(propertyId: String, documentId: String): Wire.Schedule =
        try {
            // The schedule is read by propertyId and documentId in that order.
            inner.schedule(propertyId, documentId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun extractSchedule(propertyId: String, documentId: String): Wire.Schedule =
        try {
            // This has the same arguments as schedule and returns inner's Wire.Schedule untouched.
            inner.extractSchedule(propertyId, documentId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun applySchedule(
        propertyId: String,
        documentId: String,
        apply: ScheduleApply,
    ): Wire.Schedule =
        try {
            // The ScheduleApply payload follows the two ids, matching the inner signature.
            inner.applySchedule(propertyId, documentId, apply)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun reminders(propertyId: String, assetId: String?): Wire.Reminders =
        try {
            // A null assetId is forwarded as null.
            inner.reminders(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createReminder(propertyId: String, reminder: ReminderCreate): Wire.Reminder =
        try {
            // The ReminderCreate payload is forwarded, and the new Wire.Reminder is returned.
            inner.createReminder(propertyId, reminder)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun reminderForm(propertyId: String, reminderId: String): ReminderForm =
        try {
            // Both ids are forwarded in order, and the ReminderForm result passes through.
            inner.reminderForm(propertyId, reminderId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    // Wraps the reminder and condition calls of the inner client and reports session
    // and upgrade failures to the fatal handler before re-throwing them.
    // We don't catch these; we observe them and re-throw.
    override suspend fun snoozeReminder(propertyId: String, reminderId: String, snooze: ReminderSnooze): Wire.Reminder = try {
        // Each catch puts report and throw on one line, but report still finishes before the
        // throw.
        inner.snoozeReminder(propertyId, reminderId, snooze)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    override suspend fun rescheduleReminder(propertyId: String, reminderId: String, reschedule: ReminderReschedule): Wire.Reminder = try {
        // The ReminderReschedule payload follows the two ids unchanged.
        inner.rescheduleReminder(propertyId, reminderId, reschedule)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    override suspend fun disableReminder(propertyId: String, reminderId: String) = try {
        // There is no declared type, so the result type comes from inner.disableReminder.
        inner.disableReminder(propertyId, reminderId)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    override suspend fun applyReminderDefaults(propertyId: String, assetId: String, apply: ReminderDefaultsApply): Wire.Reminders = try {
        // Here assetId is a required String, unlike the nullable assetId in reminders.
        inner.applyReminderDefaults(propertyId, assetId, apply)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    override suspend fun setConditions(propertyId: String, assetId: String, conditions: ConditionsSet): Wire.Reminders = try {
        // The ConditionsSet payload is forwarded, and inner's Wire.Reminders is the result.
        inner.setConditions(propertyId, assetId, conditions)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    // Forwards calls to the inner client; session and upgrade failures are reported to the fatal handler
    // and then rethrown.
    public override suspend fun attention(propertyId: String): Wire.Attention =
        guard { inner.attention(propertyId) }

    /**
     * The query string is forwarded as given, with no trimming or empty check here.
     */
    public override suspend fun search(propertyId: String, query: String): Wire.Search =
        guard { inner.search(propertyId, query) }

    /**
     * scope and scopeId are forwarded together after propertyId.
     */
    public override suspend fun shareForm(propertyId: String, scope: ShareScope, scopeId: String): Wire.ShareForm =
        guard { inner.shareForm(propertyId, scope, scopeId) }

    /**
     * All seven arguments reach inner.createShare in declared order. ttlDays is passed without any
     * range check here, and a null question or replace stays null.
     */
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

    /**
     * Revoking goes through guard, so an expired session here is reported before it propagates.
     */
    public override suspend fun revokeShare(propertyId: String, grantId: String): Wire.Share =
        guard { inner.revokeShare(propertyId, grantId) }

}
