/*
 * Adapts the string-keyed DppClient calls onto DppApi, turning each id argument into a UUID just
 * before delegating. Each override is one expression. Inside api.run { ... } the innermost
 * receiver is api, so the unqualified call resolves to DppApi's method of that name rather than
 * back to the override, while uuid still comes from this class. Nullable ids go through
 * ?.let(::uuid), so a null stays null and only present ids are parsed. Return types are inferred
 * from DppApi, and the class keeps no state besides the api reference.
 */
package tech.dorvinix.dpp

import java.util.UUID

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.DppApi
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DocumentLinkCreate
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.MePatch
import tech.dorvinix.dpp.api.model.MergeRequest
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.PropertyCreate
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.api.model.ReminderSnooze
import tech.dorvinix.dpp.api.model.ScheduleApply
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

/**
 * [DppClient] backed by [DppApi]: every call is forwarded to [DppApi],
 * with string ids mapped to [UUID]s.
 */
class ApiClient(private val api: DppApi) : DppClient {
    /**
     * Nothing is parsed here: email, invite and confirmEmail are forwarded as given, and a null
     * invite stays null.
     */
    override suspend fun login(email: String, invite: String?, confirmEmail: Boolean) =
        api.run { login(email, invite, confirmEmail) }

    /**
     * Only requestId is a UUID, and the code stays plain text. A requestId such as "abc" makes
     * uuid throw IllegalArgumentException before DppApi.completeLogin runs.
     */
    override suspend fun completeLogin(requestId: String, code: String) =
        api.run { completeLogin(uuid(requestId), code) }

    /**
     * The token is opaque text rather than an id, so it skips uuid conversion. logoutAll below
     * treats it the same way.
     */
    override suspend fun logout(token: String) =
        api.run { logout(token) }

    override suspend fun logoutAll(token: String) =
        api.run { logoutAll(token) }

    /**
     * With no arguments, me and properties are pure pass-throughs whose result types follow
     * DppApi's.
     */
    override suspend fun me() = api.run { me() }

    override suspend fun patchMe(patch: MePatch) =
        api.run { patchMe(patch) }

    override suspend fun sendFeedback(feedback: FeedbackSend) =
        api.run { sendFeedback(feedback) }

    /**
     * The upload body is handed over as is, with no property or asset id attached at this layer.
     */
    override suspend fun uploadFeedbackAttachment(body: UploadBody) =
        api.run { uploadFeedbackAttachment(body) }

    override suspend fun properties() = api.run { properties() }

    override suspend fun createProperty(property: PropertyCreate) =
        api.run { createProperty(property) }

    override suspend fun assets(propertyId: String) =
        api.run { assets(uuid(propertyId)) }

    override suspend fun asset(propertyId: String, assetId: String) =
        api.run { asset(uuid(propertyId), uuid(assetId)) }

    /**
     * Arguments are evaluated left to right, so when several ids are malformed, the exception
     * comes from the first one: propertyId, then assetId, then offerId.
     */
    override suspend fun acceptManual(propertyId: String, assetId: String, offerId: String) =
        api.run { acceptManual(uuid(propertyId), uuid(assetId), uuid(offerId)) }

    override suspend fun dismissManual(propertyId: String, assetId: String, offerId: String) =
        api.run { dismissManual(uuid(propertyId), uuid(assetId), uuid(offerId)) }

    override suspend fun modelSchedule(propertyId: String, assetId: String) =
        api.run { modelSchedule(uuid(propertyId), uuid(assetId)) }

    /**
     * Only the two ids are parsed. The apply model passes through untouched, as with the other
     * model-carrying calls.
     */
    override suspend fun applyModelSchedule(
        propertyId: String, assetId: String, apply: ModelScheduleApply,
    ) = api.run { applyModelSchedule(uuid(propertyId), uuid(assetId), apply) }

    override suspend fun dismissScheduleOffer(propertyId: String, assetId: String, offerId: String) =
        api.run { dismissScheduleOffer(uuid(propertyId), uuid(assetId), uuid(offerId)) }

    override suspend fun digest(propertyId: String) =
        api.run { digest(uuid(propertyId)) }

    override suspend fun assetKinds() = api.run { assetKinds() }

    override suspend fun tags(propertyId: String) =
        api.run { tags(uuid(propertyId)) }

    override suspend fun locations(propertyId: String) =
        api.run { locations(uuid(propertyId)) }

    /**
     * Named arguments keep the two extra ids apart. parentId is nullable and parsed only when
     * present, while clientEventId is required and always parsed, so a malformed clientEventId
     * fails the call even when the title is valid.
     */
    override suspend fun createLocation(
        propertyId: String, title: String, parentId: String?, clientEventId: String,
    ) = api.run {
        createLocation(
            propertyId = uuid(propertyId),
            title = title,
            parentId = parentId?.let(::uuid),
            clientEventId = uuid(clientEventId),
        )
    }

    override suspend fun place(propertyId: String, locationId: String) =
        api.run { place(uuid(propertyId), uuid(locationId)) }

    override suspend fun renameLocation(propertyId: String, locationId: String, title: String) =
        api.run { renameLocation(uuid(propertyId), uuid(locationId), title) }

    override suspend fun deleteLocation(propertyId: String, locationId: String) =
        api.run { deleteLocation(uuid(propertyId), uuid(locationId)) }

    override suspend fun createAsset(propertyId: String, asset: AssetCreate) =
        api.run { createAsset(uuid(propertyId), asset) }

    override suspend fun assetForm(propertyId: String, assetId: String) =
        api.run { assetForm(uuid(propertyId), uuid(assetId)) }

    override suspend fun patchAsset(propertyId: String, assetId: String, patch: AssetPatch) =
        api.run { patchAsset(uuid(propertyId), uuid(assetId), patch) }

    /**
     * draftId is optional and parsed only when non-null. The opened flag is forwarded unchanged.
     */
    override suspend fun drafts(propertyId: String, draftId: String?, opened: Boolean) =
        api.run { drafts(uuid(propertyId), draftId?.let(::uuid), opened) }

    override suspend fun confirmDraft(propertyId: String, draftId: String, confirm: DraftConfirm) =
        api.run { confirmDraft(uuid(propertyId), uuid(draftId), confirm) }

    override suspend fun confirmDocumentDraft(
        propertyId: String, draftId: String, confirm: DocumentDraftConfirm,
    ) = api.run { confirmDocumentDraft(uuid(propertyId), uuid(draftId), confirm) }

    override suspend fun rejectDraft(propertyId: String, draftId: String) =
        api.run { rejectDraft(uuid(propertyId), uuid(draftId)) }

    override suspend fun mergeOptions(propertyId: String, assetId: String) =
        api.run { mergeOptions(uuid(propertyId), uuid(assetId)) }

    /**
     * origin is forwarded without change. Only the three ids are parsed.
     */
    override suspend fun merge(
        propertyId: String, assetId: String, targetId: String,
        origin: MergeRequest.Origin,
    ) = api.run { merge(uuid(propertyId), uuid(assetId), uuid(targetId), origin) }

    override suspend fun undoMerge(propertyId: String, assetId: String) =
        api.run { undoMerge(uuid(propertyId), uuid(assetId)) }

    override suspend fun improve(propertyId: String) =
        api.run { improve(uuid(propertyId)) }

    @Throws(ApiFailure::class)
    override suspend fun bytes(pathOrUrl: String) =
        api.run { bytes(pathOrUrl) }

    /**
     * purpose, body and recognize travel unchanged. Only propertyId and the optional assetId are
     * converted.
     */
    override suspend fun uploadMedia(
        propertyId: String, purpose: Purpose, body: UploadBody, recognize: Boolean,
        assetId: String?,
    ) = api.run {
        uploadMedia(uuid(propertyId), purpose, body, recognize, assetId?.let(::uuid))
    }

    override suspend fun media(id: String) =
        api.run { media(uuid(id)) }

    override suspend fun gallery(propertyId: String) =
        api.run { gallery(uuid(propertyId)) }

    /**
     * The question is free text, and assetId is nullable, so an ask can start with or without an
     * asset id.
     */
    override suspend fun startAsk(propertyId: String, question: String, assetId: String?) =
        api.run { startAsk(uuid(propertyId), question, assetId?.let(::uuid)) }

    override suspend fun continueAsk(id: String, question: String) =
        api.run { continueAsk(uuid(id), question) }

    override suspend fun retryAsk(id: String) =
        api.run { retryAsk(uuid(id)) }

    override suspend fun askThread(id: String) =
        api.run { askThread(uuid(id)) }

    /**
     * The wav array is handed on as the same reference, with no size or format check at this
     * layer.
     */
    override suspend fun transcribe(propertyId: String, surface: Surface, wav: ByteArray) =
        api.run { transcribe(uuid(propertyId), surface, wav) }

    override suspend fun startProblem(propertyId: String, text: String, assetId: String?) =
        api.run { startProblem(uuid(propertyId), text, assetId?.let(::uuid)) }

    /**
     * text and mediaId are passed by name, so the addProblemMessage parameters that are not named
     * keep whatever defaults DppApi declares for them.
     */
    override suspend fun addProblemMessage(id: String, text: String?, mediaId: String?) =
        api.run { addProblemMessage(uuid(id), text = text, mediaId = mediaId?.let(::uuid)) }

    /**
     * A picked candidate becomes a problem message that carries only its assetId and locationId.
     * These are taken from the candidate without uuid conversion, and no text or media is
     * attached.
     */
    override suspend fun pickProblem(id: String, candidate: ProblemCandidate) =
        api.run {
            addProblemMessage(uuid(id), assetId = candidate.assetId, locationId = candidate.locationId)
        }

    /**
     * Unpinning reuses addProblemMessage with unpin = true as its only named content, so there is
     * no separate unpin endpoint at this layer.
     */
    override suspend fun unpinProblem(id: String) =
        api.run { addProblemMessage(uuid(id), unpin = true) }

    override suspend fun retryProblem(id: String) =
        api.run { retryProblem(uuid(id)) }

    override suspend fun problem(id: String) =
        api.run { problem(uuid(id)) }

    /**
     * works, incidents, notes, documents and reminders all follow the same shape. propertyId is
     * always parsed, and the asset id is optional.
     */
    override suspend fun works(propertyId: String, assetId: String?) =
        api.run { works(uuid(propertyId), assetId?.let(::uuid)) }

    override suspend fun createWork(propertyId: String, work: WorkCreate) =
        api.run { createWork(uuid(propertyId), work) }

    /**
     * Both ids are required, so deleting with a malformed workId fails locally before any DppApi
     * call.
     */
    override suspend fun deleteWork(propertyId: String, workId: String) =
        api.run { deleteWork(uuid(propertyId), uuid(workId)) }

    override suspend fun parseWork(propertyId: String, parse: WorkParse) =
        api.run { parseWork(uuid(propertyId), parse) }

    override suspend fun incidents(propertyId: String, assetId: String?) =
        api.run { incidents(uuid(propertyId), assetId?.let(::uuid)) }

    override suspend fun createIncident(propertyId: String, incident: IncidentCreate) =
        api.run { createIncident(uuid(propertyId), incident) }

    /**
     * The resolve model goes through untouched. Only the property and incident ids are converted.
     */
    override suspend fun resolveIncident(
        propertyId: String, incidentId: String, resolve: IncidentResolve,
    ) = api.run { resolveIncident(uuid(propertyId), uuid(incidentId), resolve) }

    override suspend fun deleteIncident(propertyId: String, incidentId: String) =
        api.run { deleteIncident(uuid(propertyId), uuid(incidentId)) }

    override suspend fun parseIncident(propertyId: String, parse: IncidentParse) =
        api.run { parseIncident(uuid(propertyId), parse) }

    override suspend fun notes(propertyId: String, assetId: String?) =
        api.run { notes(uuid(propertyId), assetId?.let(::uuid)) }

    override suspend fun createNote(propertyId: String, note: NoteCreate) =
        api.run { createNote(uuid(propertyId), note) }

    override suspend fun deleteNote(propertyId: String, noteId: String) =
        api.run { deleteNote(uuid(propertyId), uuid(noteId)) }

    override suspend fun documents(propertyId: String, assetId: String?) =
        api.run { documents(uuid(propertyId), assetId?.let(::uuid)) }

    override suspend fun createDocument(propertyId: String, document: DocumentCreate) =
        api.run { createDocument(uuid(propertyId), document) }

    override suspend fun deleteDocument(propertyId: String, documentId: String) =
        api.run { deleteDocument(uuid(propertyId), uuid(documentId)) }

    /**
     * The asset id is parsed and wrapped in a DocumentLinkCreate body here, so callers pass a
     * plain string instead of building that model.
     */
    override suspend fun linkDocument(propertyId: String, documentId: String, assetId: String) =
        api.run { linkDocument(uuid(propertyId), uuid(documentId), DocumentLinkCreate(uuid(assetId))) }

    override suspend fun schedule(propertyId: String, documentId: String) =
        api.run { schedule(uuid(propertyId), uuid(documentId)) }

    override suspend fun extractSchedule(propertyId: String, documentId: String) =
        api.run { extractSchedule(uuid(propertyId), uuid(documentId)) }

    /**
     * The apply model is forwarded as is after both ids are converted, mirroring
     * applyModelSchedule but keyed by a document instead of an asset.
     */
    override suspend fun applySchedule(propertyId: String, documentId: String, apply: ScheduleApply) =
        api.run { applySchedule(uuid(propertyId), uuid(documentId), apply) }

    override suspend fun reminders(propertyId: String, assetId: String?) =
        api.run { reminders(uuid(propertyId), assetId?.let(::uuid)) }

    override suspend fun createReminder(propertyId: String, reminder: ReminderCreate) =
        api.run { createReminder(uuid(propertyId), reminder) }

    override suspend fun reminderForm(propertyId: String, reminderId: String) =
        api.run { reminderForm(uuid(propertyId), uuid(reminderId)) }

    /**
     * The snooze model passes straight through. Any limits on its values are left to DppApi.
     */
    override suspend fun snoozeReminder(propertyId: String, reminderId: String, snooze: ReminderSnooze) =
        api.run { snoozeReminder(uuid(propertyId), uuid(reminderId), snooze) }

    override suspend fun rescheduleReminder(
        propertyId: String, reminderId: String, reschedule: ReminderReschedule,
    ) = api.run { rescheduleReminder(uuid(propertyId), uuid(reminderId), reschedule) }

    override suspend fun disableReminder(propertyId: String, reminderId: String) =
        api.run { disableReminder(uuid(propertyId), uuid(reminderId)) }

    /**
     * assetId is required here, unlike the list calls, because the reminder defaults are applied
     * to one asset.
     */
    override suspend fun applyReminderDefaults(
        propertyId: String, assetId: String, apply: ReminderDefaultsApply,
    ) = api.run { applyReminderDefaults(uuid(propertyId), uuid(assetId), apply) }

    /**
     * The conditions model is forwarded unchanged after propertyId and assetId are parsed.
     */
    override suspend fun setConditions(
        propertyId: String, assetId: String, conditions: ConditionsSet,
    ) = api.run { setConditions(uuid(propertyId), uuid(assetId), conditions) }

    override suspend fun attention(propertyId: String) =
        api.run { attention(uuid(propertyId)) }

    /**
     * The query is raw text, so an arbitrary search string is never run through uuid.
     */
    override suspend fun search(propertyId: String, query: String) =
        api.run { search(uuid(propertyId), query) }

    /**
     * The scope enum is forwarded as is. scopeId is always parsed as a UUID, whichever scope is
     * chosen.
     */
    override suspend fun shareForm(propertyId: String, scope: ShareScope, scopeId: String) =
        api.run { shareForm(uuid(propertyId), scope, uuid(scopeId)) }

    /**
     * Named arguments keep blocks, question, ttlDays and replace in their slots. None is validated
     * here, so a ttlDays of 0 or a negative number reaches DppApi unchanged, and only a non-null
     * replace is parsed.
     */
    @Throws(ApiFailure::class)
    override suspend fun createShare(
        propertyId: String, scope: ShareScope, scopeId: String, blocks: List<String>,
        question: String?, ttlDays: Int, replace: String?,
    ) = api.run {
        createShare(
            propertyId = uuid(propertyId),
            scope = scope,
            scopeId = uuid(scopeId),
            blocks = blocks,
            question = question,
            ttlDays = ttlDays,
            replace = replace?.let(::uuid),
        )
    }

    /**
     * grantId is parsed alongside propertyId, and nothing else is sent.
     */
    override suspend fun revokeShare(propertyId: String, grantId: String) =
        api.run { revokeShare(uuid(propertyId), uuid(grantId)) }

    /**
     * UUID.fromString throws IllegalArgumentException for text it cannot read as a UUID. This is
     * the only id check in the class, and it runs while the arguments are being built, before the
     * DppApi method is entered.
     */
    private fun uuid(id: String): UUID = UUID.fromString(id)
}
