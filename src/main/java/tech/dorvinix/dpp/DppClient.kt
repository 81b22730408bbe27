/*
 * Declares the contract the UI uses to reach the backend, with one suspend method per operation,
 * grouped by area, and most calls scoped by a propertyId string. Each returns a typed model or a
 * Wire type, so every call must run inside a coroutine and hands its result or failure straight
 * back to that caller. Failures are declared with @Throws naming ApiFailure subtypes. Kotlin does
 * not enforce these, so they mainly decide which checked exceptions Java callers see, and methods
 * without one can still throw. Default arguments declared here bind every implementation, because
 * an override may not redeclare them.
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
import tech.dorvinix.dpp.api.model.FeedbackAttachment
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.LoginAccepted
import tech.dorvinix.dpp.api.model.Me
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
import tech.dorvinix.dpp.api.model.Session
import tech.dorvinix.dpp.api.model.Settled
import tech.dorvinix.dpp.api.model.Tags
import tech.dorvinix.dpp.api.model.Transcript
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

/**
 * The API surface the UI calls, one method per business operation.
 */
interface DppClient {
    // ── Session ──
    suspend fun login(email: String, invite: String?, confirmEmail: Boolean): LoginAccepted
    /**
     * Second step of login. The caller supplies both the requestId and the code as plain strings,
     * so whatever identifies the pending login has to be kept by the caller between login and this
     * call.
     */
    suspend fun completeLogin(requestId: String, code: String): Session
    suspend fun me(): Me
    /**
     * Like most writes here, this declares SessionExpired and UpgradeRequired, while me above
     * declares nothing. Java code calling me is therefore not made to handle either, although a
     * Kotlin caller must be ready for both anyway.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun patchMe(patch: MePatch): Me
    /**
     * Takes the token as a parameter instead of reading a current session, so the caller decides
     * which token is ended. Both logout calls return Unit, so success is only the absence of an
     * exception.
     */
    suspend fun logout(token: String): Unit
    suspend fun logoutAll(token: String): Unit

    // ── Properties/locations ──
    suspend fun properties(): Properties
    /**
     * Returns the single created Property, whereas properties() returns the Properties collection,
     * so a caller holding a list has to merge the new item in itself.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createProperty(property: PropertyCreate): Property
    suspend fun locations(propertyId: String): Locations
    /**
     * parentId is nullable, so the interface allows a location with no parent. clientEventId is an
     * extra caller-chosen string passed with the title, and what it means is left to the
     * implementation.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createLocation(propertyId: String, title: String, parentId: String?, clientEventId: String): Location
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun renameLocation(propertyId: String, locationId: String, title: String): Location
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun deleteLocation(propertyId: String, locationId: String): Unit
    /**
     * Resolves a Place from a property and location pair. Both ids are needed because location ids
     * are always passed together with their property here.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun place(propertyId: String, locationId: String): Place

    // ── Notes/tags/assets ──
    suspend fun notes(propertyId: String, assetId: String?): Notes
    /**
     * Writes take the property id separately from the NoteCreate body, the same pattern
     * createAsset, createReminder, createWork and createIncident follow.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createNote(propertyId: String, note: NoteCreate): Note
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun deleteNote(propertyId: String, noteId: String): Unit
    suspend fun tags(propertyId: String): Tags
    suspend fun assetKinds(): AssetKinds
    suspend fun assets(propertyId: String): Assets
    /**
     * Creating, fetching and patching an asset all return Wire.Asset, so the UI can treat the
     * result of any asset write the same way as a fresh read.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createAsset(propertyId: String, asset: AssetCreate): Wire.Asset
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun asset(propertyId: String, assetId: String): Wire.Asset
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun assetForm(propertyId: String, assetId: String): AssetForm
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun patchAsset(propertyId: String, assetId: String, patch: AssetPatch): Wire.Asset

    // ── Reminders/conditions/model ──
    suspend fun reminders(propertyId: String, assetId: String?): Wire.Reminders
    /**
     * Unlike the reminder writes below, this read declares no failures, so Java callers of it
     * handle none.
     */
    suspend fun reminderForm(propertyId: String, reminderId: String): ReminderForm
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createReminder(propertyId: String, reminder: ReminderCreate): Wire.Reminder
    /**
     * Snooze and reschedule both return the updated Wire.Reminder, but only reschedule declares
     * SessionExpired and UpgradeRequired.
     */
    suspend fun snoozeReminder(propertyId: String, reminderId: String, snooze: ReminderSnooze): Wire.Reminder
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun rescheduleReminder(propertyId: String, reminderId: String, reschedule: ReminderReschedule): Wire.Reminder
    suspend fun disableReminder(propertyId: String, reminderId: String): Unit
    /**
     * These asset-level writes return Wire.Reminders, the same type reminders() lists, rather than
     * one Wire.Reminder. The caller gets a whole collection back from a single change.
     */
    suspend fun setConditions(propertyId: String, assetId: String, conditions: ConditionsSet): Wire.Reminders
    suspend fun applyReminderDefaults(propertyId: String, assetId: String, apply: ReminderDefaultsApply): Wire.Reminders
    /**
     * The schedule-offer and manual-offer operations through dismissManual all return Wire.Asset,
     * so each hands back asset state instead of just a status.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun dismissScheduleOffer(propertyId: String, assetId: String, offerId: String): Wire.Asset
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun modelSchedule(propertyId: String, assetId: String): ModelSchedule
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun applyModelSchedule(propertyId: String, assetId: String, apply: ModelScheduleApply): Wire.Asset
    suspend fun acceptManual(propertyId: String, assetId: String, offerId: String): Wire.Asset
    suspend fun dismissManual(propertyId: String, assetId: String, offerId: String): Wire.Asset

    // ── Media/uploads/voice ──
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun uploadMedia(propertyId: String, purpose: Purpose, body: UploadBody, recognize: Boolean = false, assetId: String? = null): MediaAccepted
    /**
     * Looks up media status by id alone, with no property id, unlike uploadMedia, which needs one.
     */
    suspend fun media(id: String): Wire.MediaStatus
    /**
     * draftId defaults to null and opened to false. Because these defaults sit on the interface,
     * every call through DppClient gets them and no implementation can change them. The same holds
     * for uploadMedia's recognize = false and assetId = null.
     */
    suspend fun drafts(propertyId: String, draftId: String? = null, opened: Boolean = false): Wire.Drafts
    /**
     * The general and document confirmations take different confirm bodies but both return
     * Settled, while rejectDraft returns nothing.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun confirmDraft(propertyId: String, draftId: String, confirm: DraftConfirm): Settled
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun confirmDocumentDraft(propertyId: String, draftId: String, confirm: DocumentDraftConfirm): Settled
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun rejectDraft(propertyId: String, draftId: String): Unit
    /**
     * Takes raw audio as a ByteArray named wav plus a Surface. The interface fixes no size or
     * format check, so what the bytes must hold rests with the implementation.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun transcribe(propertyId: String, surface: Surface, wav: ByteArray): Transcript

    // ── Documents/schedules/shares/gallery ──
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun documents(propertyId: String, assetId: String?): Documents
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createDocument(propertyId: String, document: DocumentCreate): Document
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun deleteDocument(propertyId: String, documentId: String): Unit
    /**
     * schedule, extractSchedule and applySchedule all return Wire.Schedule, so reading, extracting
     * and applying yield the same shape. Only the plain read declares no failures.
     */
    suspend fun schedule(propertyId: String, documentId: String): Wire.Schedule
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun extractSchedule(propertyId: String, documentId: String): Wire.Schedule
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun applySchedule(propertyId: String, documentId: String, apply: ScheduleApply): Wire.Schedule
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun linkDocument(propertyId: String, documentId: String, assetId: String): Document
    /**
     * Declares the base ApiFailure, so Java callers must handle every subtype, not just the two
     * named elsewhere. The interface fixes no range for ttlDays and accepts null for question and
     * replace.
     */
    @Throws(ApiFailure::class) suspend fun createShare(propertyId: String, scope: ShareScope, scopeId: String, blocks: List<String>, question: String?, ttlDays: Int, replace: String?): Wire.ShareCreated
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun shareForm(propertyId: String, scope: ShareScope, scopeId: String): Wire.ShareForm
    /**
     * Revokes by grantId and returns the resulting Wire.Share rather than Unit.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun revokeShare(propertyId: String, grantId: String): Wire.Share
    suspend fun gallery(propertyId: String): Wire.Gallery

    // ── Work/incidents ──
    suspend fun works(propertyId: String, assetId: String?): Wire.Works
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createWork(propertyId: String, work: WorkCreate): Wire.Work
    /**
     * Parsing returns Wire.WorkParsed, a type separate from the Wire.Work that createWork returns.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun parseWork(propertyId: String, parse: WorkParse): Wire.WorkParsed
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun deleteWork(propertyId: String, workId: String): Unit
    suspend fun incidents(propertyId: String, assetId: String?): Wire.Incidents
    /**
     * Creating returns Wire.IncidentRecorded, while resolving returns Wire.Incident, so the two
     * results are not interchangeable.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun createIncident(propertyId: String, incident: IncidentCreate): Wire.IncidentRecorded
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun parseIncident(propertyId: String, parse: IncidentParse): Wire.IncidentParsed
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun resolveIncident(propertyId: String, incidentId: String, resolve: IncidentResolve): Wire.Incident
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun deleteIncident(propertyId: String, incidentId: String): Unit

    // ── Ask My House / problems / improve / merge / digest ──
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun startAsk(propertyId: String, question: String, assetId: String?): AskAccepted
    /**
     * Follow-up ask calls take only the ask id and no property id, so that id alone has to be kept
     * to continue, read or retry a thread.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun continueAsk(id: String, question: String): AskAccepted
    suspend fun askThread(id: String): Wire.AskThread
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun retryAsk(id: String): AskAccepted
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun startProblem(propertyId: String, text: String, assetId: String?): ProblemAccepted
    /**
     * text and mediaId are both nullable, and nothing in the signature requires at least one of
     * them to be present.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun addProblemMessage(id: String, text: String?, mediaId: String?): ProblemAccepted
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun retryProblem(id: String): ProblemAccepted
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun unpinProblem(id: String): ProblemAccepted
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun pickProblem(id: String, candidate: ProblemCandidate): ProblemAccepted
    suspend fun improve(propertyId: String): Improve
    suspend fun mergeOptions(propertyId: String, assetId: String): MergeOptions
    /**
     * merge names both the source asset and targetId, but undoMerge takes only the asset id, so
     * the undo target cannot be chosen by the caller.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun merge(propertyId: String, assetId: String, targetId: String, origin: MergeRequest.Origin): Wire.Merged
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun undoMerge(propertyId: String, assetId: String): Wire.Restored
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun attention(propertyId: String): Wire.Attention
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun digest(propertyId: String): Wire.PropertyDigest
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun search(propertyId: String, query: String): Wire.Search
    /**
     * Reads a problem by id with no property id and no declared failures, unlike the problem
     * writes above.
     */
    suspend fun problem(id: String): Wire.Problem

    // ── Owner feedback ──
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun uploadFeedbackAttachment(body: UploadBody): FeedbackAttachment
    /**
     * Feedback carries no property id; the attachment upload likewise takes only an UploadBody,
     * and sending returns Unit.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class) suspend fun sendFeedback(feedback: FeedbackSend): Unit

    // ── Binary downloads ──
    @Throws(ApiFailure::class) suspend fun bytes(pathOrUrl: String): ByteArray
}
