// Stand-in for the dpp server's database: everything it holds, in memory, per account and property.
// Part-2 areas (works, incidents, notes, documents, reminders, ...) keep their records here too,
// because digest, attention and search read them.
package tech.dorvinix.dpp.stub

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import tech.dorvinix.dpp.api.model.DraftField

class Store {
    /** Accounts by folded e-mail. */
    val accounts = HashMap<String, Account>()
    /** Bearer token → e-mail of its account. */
    val sessions = HashMap<String, SessionRec>()
    /** Pending sign-ins by request id. */
    val logins = HashMap<UUID, LoginRec>()
    /** The mail outbox stand-in: the last one-time code sent to each (folded) e-mail. */
    val outbox = HashMap<String, String>()

    fun account(email: String): Account = accounts.getOrPut(fold(email)) { Account(email.trim()) }
}

class SessionRec(val token: String, val email: String, val expiresAt: OffsetDateTime)
class LoginRec(val id: UUID, val email: String, val code: String, val expiresAt: OffsetDateTime, var attempts: Int = 0)

class Account(val email: String) {
    var reminderEmails = true
    val properties = LinkedHashMap<UUID, Prop>()
    /** Replies already given per client_event_id, so a repeated write is answered the same. */
    val replies = HashMap<UUID, Reply>()
    // Part 2: feedback sent and its uploaded attachments.
    val feedback = mutableListOf<FeedbackRec>()
    val feedbackFiles = LinkedHashMap<UUID, FeedbackFileRec>()

    /** A media item of any of this account's properties. */
    fun media(id: UUID): MediaRec? = properties.values.firstNotNullOfOrNull { it.media[id] }
}

class Prop(val id: UUID, var title: String, var kind: String, var address: String?) {
    val places = LinkedHashMap<UUID, PlaceRec>()
    val tags = LinkedHashMap<UUID, TagRec>()
    val assets = LinkedHashMap<UUID, AssetRec>()
    val media = LinkedHashMap<UUID, MediaRec>()
    val drafts = LinkedHashMap<UUID, DraftRec>()
    val merges = LinkedHashMap<UUID, MergeRec>() // by source asset id
    // Part-2 collections (read by digest, attention and search).
    val documents = LinkedHashMap<UUID, DocumentRec>()
    val works = LinkedHashMap<UUID, WorkRec>()
    val incidents = LinkedHashMap<UUID, IncidentRec>()
    val reminders = LinkedHashMap<UUID, ReminderRec>()
    val notes = LinkedHashMap<UUID, NoteRec>()
    // Part 2: ask and problem threads, share links, residents per card (conditions), turn numbers.
    val asks = LinkedHashMap<UUID, AskRec>()
    val problems = LinkedHashMap<UUID, ProblemRec>()
    val shares = LinkedHashMap<UUID, ShareRec>()
    val residents = HashMap<UUID, String>()
    var turnSeq: Long = 0

    /** Live (not merged away) equipment. */
    fun liveAssets(): List<AssetRec> = assets.values.filter { it.mergedInto == null }
}

class PlaceRec(val id: UUID, var title: String, val parentId: UUID?)

class TagRec(val id: UUID, val title: String, val custom: Boolean)

data class AssetRec(
    val id: UUID,
    var kind: String,
    var title: String,
    var manufacturer: String? = null,
    var model: String? = null,
    var serial: String? = null,
    /** As typed: "2019", "05.2019" or "17.05.2019" (or YYYY-MM-DD). */
    var installed: String? = null,
    var warrantyUntil: LocalDate? = null,
    var locationId: UUID? = null,
    var tags: MutableList<UUID> = mutableListOf(),
    var coverMediaId: UUID? = null,
    var status: String = "active",
    var version: Int = 1,
    var mergedInto: UUID? = null,
    /** Manual documents linked by accepting an offer, and offers dismissed (by manual file: media ids, copies included). */
    val manuals: MutableSet<UUID> = mutableSetOf(),
    val dismissedManuals: MutableSet<UUID> = mutableSetOf(),
    /** Manual files (media ids) whose model-schedule offer was applied or dismissed on this card. */
    val doneSchedules: MutableSet<UUID> = mutableSetOf(),
)

/** A merge of [sourceId] into [targetId]: the fields the target took over and what moved, for undo. */
class MergeRec(val sourceId: UUID, val targetId: UUID, val filled: List<String>, val moved: List<Any>)

class MediaRec(
    val id: UUID,
    val propertyId: UUID,
    val purpose: String,
    val mime: String,
    val bytes: ByteArray,
    val hash: String,
    val createdAt: OffsetDateTime = now(),
    /** Settled status (ready or failed); reads as pending until [readyAt] and while recognizing (see state()). */
    var status: String = "ready",
    var readyAt: OffsetDateTime = now().plusSeconds(1),
    var recognizing: Boolean = false,
    var draftId: UUID? = null,
    var assetId: UUID? = null,
)

class DraftRec(
    val id: UUID,
    /** nameplate, document or failed. */
    var kind: String,
    val mediaId: UUID,
    var text: String = "",
    var message: String? = null,
    var fields: List<DraftField> = emptyList(),
    /** For a nameplate photo taken from a card: that card. */
    var assetId: UUID? = null,
    /** open, settled or rejected. */
    var state: String = "open",
    /** Shown on the review screen at least once. */
    var opened: Boolean = false,
    val createdAt: OffsetDateTime = now(),
)

class ScheduleRowRec(val title: String, val intervalMonths: Int?, val page: Int? = null, val notes: List<String> = emptyList())

class DocumentRec(
    val id: UUID,
    var type: String,
    var title: String,
    val mediaId: UUID,
    var issued: LocalDate? = null,
    var validUntil: LocalDate? = null,
    var vendor: String? = null,
    var amount: String? = null,
    var link: String? = null,
    var assetId: UUID? = null,
    var workId: UUID? = null,
    /** Text read from the file, and what recognition found in it. */
    var text: String? = null,
    var manufacturer: String? = null,
    var model: String? = null,
    var scheduleRows: List<ScheduleRowRec> = emptyList(),
    val createdAt: OffsetDateTime = now(),
) {
    /** Schedule extraction: absent, running (until [scheduleReadyAt]), ready, empty, applied, failed. */
    var scheduleState: String = "absent"
    var scheduleReadyAt: OffsetDateTime? = null
    /** The card the document was linked to when its schedule was read; apply is stale once it differs. */
    var scheduleAsset: UUID? = null
    var scheduleApplied: Int = 0
    /** The file's text is being read in the background (for a schedule or for Ask). */
    var reading: Boolean = false
    /** Bumped on every change (link, re-read), so a schedule apply can tell it is stale. */
    var revision: Int = 0
}

class WorkRec(
    val id: UUID,
    var kind: String,
    var kindTitle: String,
    var performed: LocalDate,
    var precision: String = "day",
    var contractor: String? = null,
    var cost: String? = null,
    var description: String? = null,
    var assetId: UUID? = null,
    var documentId: UUID? = null,
    val createdAt: OffsetDateTime = now(),
) {
    /** The reminder this work closed, if any. */
    var reminderId: UUID? = null
}

class IncidentRec(
    val id: UUID,
    var title: String,
    var occurred: LocalDate,
    var precision: String = "day",
    var description: String? = null,
    var assetId: UUID? = null,
    var locationId: UUID? = null,
    var resolved: Boolean = false,
    val createdAt: OffsetDateTime = now(),
) {
    /** The recorded outcome: what was done, cause status (known, unknown, ...) and cause text. */
    var resolution: String? = null
    var causeStatus: String? = null
    var causeText: String? = null
    /** The problem thread it was recorded from. */
    var threadId: UUID? = null
}

class ReminderRec(
    val id: UUID,
    var title: String,
    var due: LocalDate,
    var intervalMonths: Int? = null,
    var assetId: UUID? = null,
    /** Where it came from, as shown: e.g. "Вручную", "Инструкция". */
    var source: String = "Вручную",
    var snoozedUntil: LocalDate? = null,
    var enabled: Boolean = true,
    val createdAt: OffsetDateTime = now(),
) {
    /** Why it has this interval (e.g. adjusted for residents), shown as the reminder's basis. */
    var basis: String? = null
    /** The interval before the residents' adjustment. */
    var baseInterval: Int? = null
    /** When a work closed it (a one-off reminder is then done). */
    var doneOn: LocalDate? = null
}

class NoteRec(
    val id: UUID,
    var title: String,
    var body: String? = null,
    var assetId: UUID? = null,
    var locationId: UUID? = null,
    var photoId: UUID? = null,
    val createdAt: OffsetDateTime = now(),
) {
    /** Where it came from ("ask" for a saved answer) and that answer's turn number. */
    var origin: String? = null
    var sourceTurn: Long? = null
}
