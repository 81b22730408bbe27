package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.AskLine
import tech.dorvinix.dpp.api.model.AskSave
import tech.dorvinix.dpp.api.model.AssetRef
import tech.dorvinix.dpp.api.model.AssetRow
import tech.dorvinix.dpp.api.model.AttentionLink
import tech.dorvinix.dpp.api.model.DraftLink
import tech.dorvinix.dpp.api.model.EmailSuggestion
import tech.dorvinix.dpp.api.model.IncidentOutcome
import tech.dorvinix.dpp.api.model.IncidentValues
import tech.dorvinix.dpp.api.model.MergeCandidate
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.PlaceRef
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.ProblemRecord
import tech.dorvinix.dpp.api.model.ReminderConditions
import tech.dorvinix.dpp.api.model.ReminderDefaults
import tech.dorvinix.dpp.api.model.ScheduleOffer
import tech.dorvinix.dpp.api.model.ScheduleRow
import tech.dorvinix.dpp.api.model.SearchCarrier
import tech.dorvinix.dpp.api.model.SearchDocument
import tech.dorvinix.dpp.api.model.SearchEmpty
import tech.dorvinix.dpp.api.model.ShareBlockChoice
import tech.dorvinix.dpp.api.model.WorkValues

/** Единый разбор: неизвестный код — [unknown], пустой — тоже (равенство с ""). */
internal fun <E : WireEnum> parseWire(raw: String, entries: List<E>, unknown: E): E =
    entries.firstOrNull { it != unknown && it.wire == raw } ?: unknown

object Wire {
    /**
     * Only outcome and sources must be present in the input; absent optional fields decode as
     * null. The outcome getter has no backing field, so it is never serialized.
     */
    @Serializable
    data class AskAnswer(
        @SerialName("outcome") val rawOutcome: String,
        val sources: List<AskSource>,
        val answer: String? = null,
        val unclear: String? = null,
        val hint: String? = null,
        val scope: String? = null,
        val warning: AskWarning? = null,
        val save: AskSave? = null,
    ) {
        // Parsed form of the raw outcome string sent on the wire
        val outcome: AskOutcome get() = AskOutcome.parse(rawOutcome)
    }

    /**
     * Holds the wire shapes. Fields with defaults may be missing from the input, and AskSource.origin
     * is parsed again on every read.
     */

    /** One cited source. */
    @Serializable
    data class AskSource(
        val kind: String,
        val title: String,
        @SerialName("origin") val rawOrigin: String? = null,
        val n: Int? = null,
        @SerialName("kind_title") val kindTitle: String = "",
        val host: String = "",
    ) {
        /** The parsed origin, or null when none was sent. */
        val origin: DocOrigin? get() = rawOrigin?.let(DocOrigin::parse)
    }

    // A thread of turns, with an optional asset id and an optional retry delay.
    @Serializable
    data class AskThread(
        val id: String,
        @SerialName("property_id") val propertyId: String,
        val pending: Boolean,
        val closed: Boolean,
        val retry: Boolean,
        val turns: List<AskTurn>,
        @SerialName("asset_id") val assetId: String? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    )

    /**
     * Backend ↔️ client DTOs.
     */

    /**
     * One turn of an ask exchange. [answer] is optional and omitted from the wire when null.
     */
    @Serializable
    data class AskTurn(
        val question: String,
        @SerialName("asked_at") @Contextual val askedAt: OffsetDateTime,
        val answer: AskTurnAnswer? = null,
    )

    /**
     * Groups the serializable types that mirror the JSON payload shape, keeping those field names
     * apart from the model classes.
     */

    /**
     * Fields without defaults must be present when decoding; the nullable ones may be absent.
     * Decoding created_at needs a contextual OffsetDateTime serializer registered in the format's
     * module.
     */
    @Serializable
    data class AskTurnAnswer(
        @SerialName("outcome")          val rawOutcome: String,
        val lines:                       List<AskLine>,
        val truncated:                   Boolean,
        val sources:                     List<AskSource>,
        @SerialName("created_at")       @Contextual val createdAt: OffsetDateTime,
        val unclear:                     String?        = null,
        val warning:                     AskWarning? = null,
        val save:                        AskSave?       = null,
        @SerialName("saved_note_id")    val savedNoteId: String? = null,
        val help:                        AskHelp?       = null,
    ) {
        // Parsed form of the raw outcome string; not serialized.
        val outcome: AskTurnOutcome get() = AskTurnOutcome.parse(rawOutcome)
    }

    /**
     * The level stays a raw string and is parsed on every read of level. The JSON key "class" maps
     * to warningClass because class is a Kotlin keyword. Omitted optional keys decode to null.
     */
    @Serializable
    data class AskWarning(
        @SerialName("level") val rawLevel: String,
        val text: String,
        @SerialName("class") val warningClass: String? = null,
        val actions: List<String>? = null,
        val phone: String? = null,
    ) {
        // Typed view of the raw level string
        val level: WarningLevel get() = WarningLevel.parse(rawLevel)
    }

    /**
     * Only id, title and status must be present; other absent keys decode to null. Decoding fails
     * at runtime unless the Json's serializers module registers an OffsetDateTime serializer for
     * warrantyUntil. merged lists MergedRefs (id and title).
     */
    @Serializable
    data class Asset(
        val id: String,
        val title: String,
        val status: String,
        val kind: String? = null,
        @SerialName("kind_title") val kindTitle: String? = null,
        val place: String? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val serial: String? = null,
        val installed: PartialDate? = null,
        @SerialName("warranty_until") val warrantyUntil: @Contextual OffsetDateTime? = null,
        @SerialName("cover_media_id") val coverMediaId: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
        @SerialName("web_url") val webUrl: String? = null,
        @SerialName("manual_offer") val manualOffer: ManualOffer? = null,
        @SerialName("schedule_offer") val scheduleOffer: ScheduleOffer? = null,
        val merged: List<MergedRef>? = null,
    )

    // Overdue and upcoming reminders, incidents and warranties, with the snooze options offered.
    @Serializable
    data class Attention(
        val lead: String,
        val overdue: List<Reminder>,
        val soon: List<Reminder>,
        val incidents: List<AttentionLink>,
        val warranties: List<AttentionLink>,
        @SerialName("snooze_options") val snoozeOptions: List<Option>,
    )

    // Digest entry as sent on the wire; kind and tone are parsed from their raw strings.
    @Serializable
    data class DigestEntry(
        @SerialName("kind") val rawKind: String,
        val title: String,
        @SerialName("tone") val rawTone: String,
        @SerialName("web_url") val webUrl: String,
        val meta: String? = null,
    ) {
        /**
         * No backing field, so this re-parses on every read and stays out of the serialized form.
         */
        val kind: DigestKind get() = DigestKind.parse(rawKind)
        val tone: DigestTone get() = DigestTone.parse(rawTone)
    }

    /**
     * Decoding fails if title or entries is missing; eyebrow, lead and note fall back to null.
     */
    @Serializable
    data class DigestScreen(
        val title: String,
        val entries: List<DigestEntry>,
        val eyebrow: String? = null,
        val lead: String? = null,
        val note: String? = null,
    )

    /**
     * Only id and kind are required; any other absent key decodes to null, or false for
     * locationHintQuoted.
     */
    @Serializable
    data class Draft(
        val id: String,
        // Kind as sent on the wire; parsed into DraftKind by [kind].
        @SerialName("kind") val rawKind: String,
        val title: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
        @SerialName("photo_url") val photoUrl: String? = null,
        val message: String? = null,
        @SerialName("web_url") val webUrl: String? = null,
        @SerialName("document_id") val documentId: String? = null,
        val fields: List<DraftField>? = null,
        @SerialName("location_hint") val locationHint: String? = null,
        @SerialName("location_hint_quoted") val locationHintQuoted: Boolean = false,
        @SerialName("location_id") val locationId: String? = null,
        val merge: MergeTarget? = null,
        @SerialName("ask_candidates") val askCandidates: List<MergeCandidate>? = null,
        val document: DraftDocument? = null,
    ) {
        /**
         * Re-parsed from rawKind on every read, not cached. Keeping the wire value as a String
         * means decoding never rejects a draft over its kind.
         */
        val kind: DraftKind get() = DraftKind.parse(rawKind)
    }

    /**
     * JSON key is type_options; link and work may be absent and decode as null.
     */
    @Serializable
    data class DraftDocument(
        val fields: List<DraftField>,
        @SerialName("type_options") val typeOptions: List<Option>,
        val items: List<String>,
        val link: DraftLink? = null,
        val work: DraftWork? = null,
    )

    /**
     * Quote and note default to null, so JSON omitting them still decodes.
     */
    @Serializable
    data class DraftField(
        val key: String,
        val label: String,
        val value: String,
        @SerialName("band") val rawBand: String,
        val quote: String? = null,
        val note: String? = null,
    ) {
        /**
         * Getter without a backing field, so it is parsed on every read and is never serialized.
         */
        val band: FieldBand get() = FieldBand.parse(rawBand)
    }

    @Serializable
    data class DraftWork(
        val fields: List<DraftField>,
        @SerialName("kind_options") val kindOptions: List<Option>,
        @SerialName("record_work") val recordWork: Boolean,
    )

    // Serializable data shapes of the API.

    /**
     * parked and propertyTitle may be absent from the JSON; the other three fields are required.
     */
    @Serializable data class Drafts(
        val items: List<Draft>,
        val capped: Boolean,
        @SerialName("improve_count") val improveCount: Int,
        val parked: Int = 0,
        @SerialName("property_title") val propertyTitle: String? = null,
    )

    /**
     * Wire-format types. In Error, fields defaulting to null may be missing from the JSON; code
     * re-parses rawCode on every read, and rawCode keeps the string as received.
     */

    // ── Error envelope ───────────────────────────────────────────────────────

    @Serializable
    data class Error(
        val type: String,
        val title: String,
        val status: Int,
        @SerialName("code") val rawCode: String,
        val detail: String? = null,
        val fields: Map<String, String>? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        // Optional side-effect fields; absent from most error responses.
        @SerialName("download_url") val downloadUrl: String? = null,
        val merge: MergeTarget? = null,
        val suggestion: EmailSuggestion? = null,
    ) {
        // Typed view of the raw "code" string.
        val code: ErrorCode get() = ErrorCode.parse(rawCode)
    }

    /**
     * retry_after_ms may be absent from the payload; it then decodes as null.
     */
    @Serializable
    data class Gallery(
        val items: List<GalleryItem>,
        val total: Int,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    )

    @Serializable
    data class GalleryItem(
        val id: String,
        @SerialName("status") val rawStatus: String,
        val title: String,
        @SerialName("thumb_url") val thumbUrl: String? = null,
    ) {
        /**
         * Getter without a backing field, so it is never serialized and reparses rawStatus on each
         * read.
         */
        val status: MediaState get() = MediaState.parse(rawStatus)
    }

    /**
     * Holds the serializable wire types. In Incident, null-defaulted fields may be missing from input,
     * and shareLabel travels as "share_label".
     */

    /** An incident: id, title and date are required, the other details are optional. */
    @Serializable
    data class Incident(
        val id: String,
        val title: String,
        val occurred: PartialDate,
        val description: String? = null,
        val asset: AssetRef? = null,
        val location: PlaceRef? = null,
        val outcome: IncidentOutcome? = null,
        @SerialName("share_label") val shareLabel: String? = null,
    )

    /**
     * Groups the serializable reply types; notice and share_offer default to null, so JSON that omits
     * them still decodes.
     */

    /** Result of parsing an incident: the parsed [values], the draft [fields] and the [draft] values. */
@Serializable
data class IncidentParsed(
    val values: IncidentValues,
    val fields: List<DraftField>,
    val draft: IncidentValues,
)

/** What recording returns: the [incident], an optional [notice], and an optional share offer. */
@Serializable
data class IncidentRecorded(
    val incident: Incident,
    val notice: String? = null,
    @SerialName("share_offer") val shareOffer: IncidentShareOffer? = null,
)

    /**
     * Wire keys stay snake_case through SerialName, so renaming these properties leaves the JSON
     * unchanged.
     */
    @Serializable
    data class Incidents(
        val items: List<Incident>,
        @SerialName("cause_options") val causeOptions: List<Option>,
        @SerialName("text_enabled") val textEnabled: Boolean,
    )

    @Serializable
    data class IncidentShareOffer(
        val text: String,
        val label: String,
    )

    // Serializable offer record whose raw state string is exposed as a parsed ManualState.
    @Serializable
    data class ManualOffer(
        val id: String,
        @SerialName("state") val rawState: String,
        @SerialName("source_url") val sourceUrl: String,
        val title: String? = null,
        @SerialName("source_host") val sourceHost: String? = null,
    ) {
        /**
         * Parsed again on each read and never stored, so serialization only carries the raw state
         * string.
         */
        val state: ManualState get() = ManualState.parse(rawState)
    }

    /**
     * Wire-format DTOs the API speaks.
     */

    /**
     * Only "status" must be present; status is a getter without backing field, so it is re-parsed
     * per read and not serialized.
     */
    @Serializable
    data class MediaStatus internal constructor(
        @SerialName("status") val rawStatus: String,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        @SerialName("confirm_url") val confirmUrl: String? = null,
        @SerialName("draft_id") val draftId: String? = null,
        @SerialName("parked") val parked: Boolean = false,
    ) {
        /** Parsed status. */
        val status: MediaState get() = MediaState.parse(rawStatus)
    }

    /**
     * Here id and title are required; match is likewise re-parsed per read.
     */
    @Serializable
    data class MergeTarget internal constructor(
        val id: String,
        val title: String,
        @SerialName("match") val rawMatch: String? = null,
    ) {
        /** Parsed match; a missing value is parsed as an empty string. */
        val match: MergeMatch get() = MergeMatch.parse(rawMatch ?: "")
    }

    @Serializable
    data class Merged(val target: Asset, @SerialName("source_id") val sourceId: String)

    @Serializable
    data class MergedRef(val id: String, val title: String)

    @Serializable
    data class PartialDate(@Contextual val value: OffsetDateTime, @SerialName("precision") val rawPrecision: String) {
        /**
         * Parsed on every read, so decoding succeeds whatever precision string arrives.
         */
        val precision: Precision get() = Precision.parse(rawPrecision)
    }

    /**
     * Decoding fails if a field without a default is missing; absent retry becomes false, absent
     * nullable fields null.
     */
    @Serializable
    data class Problem(
        val id: String,
        @SerialName("property_id") val propertyId: String,
        val pending: Boolean,
        val full: Boolean,
        val closed: Boolean,
        val materials: List<ProblemMaterial>,
        @SerialName("retry") val retry: Boolean = false,
        @SerialName("asset_id") val assetId: String? = null,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        val summary: ProblemSummary? = null,
        @SerialName("incident_id") val incidentId: String? = null,
    )

    /** One piece of problem material. */
    @Serializable
    data class ProblemMaterial(
        /** Wire value of the material kind; parsed by [kind]. */
        @SerialName("kind") val rawKind: String,
        @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
        /** Set for text material. */
        val text: String? = null,
        @SerialName("media_id") val mediaId: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
    ) {
        /**
         * This getter has no backing field, so it is re-parsed on every read and never serialized;
         * only rawKind goes over the wire.
         */
        val kind: MaterialKind get() = MaterialKind.parse(rawKind)
    }

    // Wire-format models for the API.

    /**
     * Only outcome, answered and sources must be present in the payload. Every other field falls
     * back to null when omitted.
     */
    @Serializable
    data class ProblemSummary(
        @SerialName("outcome") val rawOutcome: String,
        val answered: Boolean,
        val sources: List<AskSource>,
        val text: String? = null,
        val known: List<String>? = null,
        val source: List<String>? = null,
        val unclear: List<String>? = null,
        val hypothesis: String? = null,
        @SerialName("next_step") val nextStep: String? = null,
        val question: String? = null,
        val hazard: AskWarning? = null,
        val record: ProblemRecord? = null,
        val help: AskHelp? = null,
        val candidates: List<ProblemCandidate>? = null,
    ) {
        /**
         * Computed from rawOutcome on every read and has no backing field, so it is never
         * serialized. The JSON "outcome" string stays in rawOutcome.
         */
        val outcome: ProblemOutcome get() = ProblemOutcome.parse(rawOutcome)
    }

    /**
     * Property names are the serialized keys, so renaming home, memory or add changes the wire
     * format.
     */
    @Serializable
    data class PropertyDigest(
        val home: DigestScreen,
        val memory: DigestScreen,
        val add: DigestScreen,
    )

    /**
     * Properties with null defaults may be missing from the payload and still decode.
     */

    /**
     * Keeping state as a String lets any value decode; the state getter has no backing field, so
     * it reparses on each access and is never serialized.
     */
    @Serializable
    data class Reminder(
        val id: String,
        val title: String,
        // Raw wire value of "state"; see [state] for the parsed form.
        @SerialName("state") val rawState: String,
        val due: String,
        val meta: List<String>,
        val source: String,
        val basis: String? = null,
        @SerialName("interval_months") val intervalMonths: Int? = null,
        @SerialName("snoozed_until") val snoozedUntil: String? = null,
        val asset: AssetRef? = null,
    ) {
        // Parsed view of rawState.
        val state: ReminderState get() = ReminderState.parse(rawState)
    }

    /**
     * The four lists have no default, so decoding fails if any of those keys is missing,
     * while defaults, conditions and notice may be absent and then become null. Keys use the
     * snake_case names given.
     */
    @Serializable
    data class Reminders(
        @SerialName("items")
        val items: List<Reminder>,
        @SerialName("asset_options")
        val assetOptions: List<Option>,
        @SerialName("snooze_options")
        val snoozeOptions: List<Option>,
        @SerialName("interval_options")
        val intervalOptions: List<Option>,
        @SerialName("defaults")
        val defaults: ReminderDefaults? = null,
        @SerialName("conditions")
        val conditions: ReminderConditions? = null,
        @SerialName("notice")
        val notice: String? = null,
    )

    @Serializable
    data class Restored(val source: Asset, val target: Asset)

    /**
     * The last three fields default to null, so input that omits them still decodes.
     */
    @Serializable
    data class Schedule(
        @SerialName("document_id") val documentId: String,
        val heading: String,
        @SerialName("state") val rawState: String,
        val lead: String,
        val extract: Boolean,
        @SerialName("link_needed") val linkNeeded: Boolean,
        val rows: List<ScheduleRow>,
        val defaults: List<String>,
        val today: String,
        @SerialName("interval_options") val intervalOptions: List<Option>,
        @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
        @SerialName("asset_id") val assetId: String? = null,
        val models: List<String>? = null,
    ) {
        // Parsed on each access from rawState; not serialized.
        val state: ScheduleState get() = ScheduleState.parse(rawState)

        /**
         * An empty companion still allows extension members to be called as Schedule.name().
         */
        companion object
    }

    /**
     * All four lists must be present, even if empty; only empty may be omitted, decoding to null.
     */
    @Serializable
    data class Search(
        val assets: List<AssetRow>,
        val documents: List<SearchDocument>,
        val works: List<SearchWork>,
        val places: List<PlaceRef>,
        val empty: SearchEmpty? = null,
    )

    /**
     * Nullable fields default to null, so payloads that omit those keys still decode.
     */
    @Serializable
    data class SearchWork(
        val id: String,
        @SerialName("kind_title") val kindTitle: String,
        val performed: PartialDate,
        val contractor: String? = null,
        val description: String? = null,
        val carrier: SearchCarrier? = null,
    )

    /**
     * Decoding needs a contextual OffsetDateTime serializer registered in the format; only
     * question may be absent from the input.
     */
    @Serializable
    data class Share(
        val id: String,
        @SerialName("scope") val rawScope: String,
        @SerialName("state") val rawState: String,
        val title: String,
        val lead: String,
        @Contextual val until: OffsetDateTime,
        @SerialName("until_label") val untilLabel: String,
        val blocks: List<String>,
        val question: String? = null,
        @SerialName("ttl_days") val ttlDays: Int,
    ) {
        // Typed views of the raw scope and state strings; not serialized.
        val scope: ShareScope get() = ShareScope.parse(rawScope)
        /**
         * Parsed on each read, so decoding accepts any state string.
         */
        val state: ShareState get() = ShareState.parse(rawState)
    }

    // ── Share ────────────────────────────────────────────────────────────────────

    @Serializable
    data class ShareCreated(val share: Share, val url: String)

    /**
     * JSON keys for the TTL fields are snake_case; a payload without last decodes with last as
     * null.
     */
    @Serializable
    data class ShareForm(
        val blocks: List<ShareBlockChoice>,
        @SerialName("ttl_options") val ttlOptions: List<Option>,
        @SerialName("ttl_days") val ttlDays: Int,
        val last: Share? = null,
    )

    /**
     * DTOs that mirror the API's JSON shapes. These are kept separate from the
     * domain [model][tech.dorvinix.dpp.api.model] types.
     *
     * The wire layer passes through what the API sends: its field names,
     * optional fields, and `null` vs missing distinctions.
     */

    /**
     * The id, kind, kind_title and performed keys must be present or decoding fails; other fields
     * fall back to null when absent.
     */
    @Serializable
    data class Work(
        val id: String,
        val kind: String,
        @SerialName("kind_title") val kindTitle: String,
        val performed: PartialDate,
        val contractor: String? = null,
        val cost: String? = null,
        val description: String? = null,
        val asset: AssetRef? = null,
    )

    /**
     * No SerialName here, so renaming a property renames its JSON key.
     */
    @Serializable
    data class WorkParsed(
        val values: WorkValues,
        val fields: List<DraftField>,
        val draft: WorkValues,
    )

    /**
     * JSON keys stay snake_case through SerialName, so renaming these properties keeps the wire
     * format.
     */
    @Serializable
    data class Works(
        val items: List<Work>,
        @SerialName("kind_options") val kindOptions: List<Option>,
        @SerialName("text_enabled") val textEnabled: Boolean,
    )
}

