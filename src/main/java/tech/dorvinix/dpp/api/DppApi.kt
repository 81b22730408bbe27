/*
 * Wraps a JSON HTTP API as suspend functions over OkHttp. Each call resolves a path under api/v1/
 * against the base URL and goes through the top-level send extension. send turns transport errors
 * into ApiFailure.Offline and non-2xx replies into ApiFailure.from, and decode then reads the body
 * with apiJson into a model type, so a parse failure becomes an Internal ApiFailure. Two clients
 * share the injected client's setup and the ClientHeaders interceptor and differ only in read
 * timeout: fast has 30 seconds and slow has MODEL_WAIT_SECONDS. Most endpoints go through the
 * private request helper. Calls that need query parameters, an explicit header or a non-JSON body
 * build their Request directly.
 */
package tech.dorvinix.dpp.api

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.AskContinue
import tech.dorvinix.dpp.api.model.AskRequest
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetKinds
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.Assets
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DocumentLinkCreate
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.FeedbackAttachment
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.LocationCreate
import tech.dorvinix.dpp.api.model.LocationRename
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.LoginAccepted
import tech.dorvinix.dpp.api.model.LoginComplete
import tech.dorvinix.dpp.api.model.LoginRequest
import tech.dorvinix.dpp.api.model.ManualOfferRef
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
import tech.dorvinix.dpp.api.model.ProblemAdd
import tech.dorvinix.dpp.api.model.ProblemStart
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
import tech.dorvinix.dpp.api.model.ShareCreate
import tech.dorvinix.dpp.api.model.Tags
import tech.dorvinix.dpp.api.model.Transcript
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

const val MAX_FEEDBACK_FILES: Int = 5
/**
 * 20 × 1024 × 1024 = 20,971,520 bytes. The L suffix keeps the product in Long.
 */
const val MAX_FEEDBACK_FILE_BYTES: Long = 20L * 1024 * 1024
/**
 * 25 × 1024 × 1024 = 26,214,400 bytes.
 */
const val MAX_FILE_BYTES: Long = 25L * 1024 * 1024
const val MAX_SEARCH_QUERY: Int = 120
const val MAX_UPLOAD_FILES: Int = 10
/**
 * This is the read timeout of the slow client, three times the fast client's 30 seconds.
 */
const val MODEL_WAIT_SECONDS: Long = 90

/**
 * Общий `send`: сетевой сбой → [ApiFailure.Offline], ответ вне 2xx → ошибка,
 * разобранная из тела ответа; иначе возвращаются байты тела.
 */
suspend fun OkHttpClient.send(request: Request): ByteArray {
    // await yields the status code and the fully buffered body. Only IOException is mapped here,
    // so coroutine cancellation and other exceptions propagate unchanged.
    val (code, bytes) = try {
        newCall(request).await()
    } catch (e: IOException) {
        // A connection failure, a timeout or an unreadable body ends up as Offline, wrapping the
        // IOException.
        throw ApiFailure.Offline(e)
    }
    // Only 200 through 299 pass. A 204 returns its empty body, while 199 or 304 throw.
    if (code < 200 || code >= 300) {
        // The error body is read as UTF-8 text and handed to ApiFailure.from together with the
        // status code.
        throw ApiFailure.from(code, bytes.decodeToString())
    }
    return bytes
}

/** Выполняет вызов асинхронно; отмена корутины отменяет и сам вызов. */
suspend fun Call.await(): Pair<Int, ByteArray> = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // The cancel hook is registered before enqueue, so cancelling the coroutine after the call has
    // started also cancels the OkHttp call.
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                // use closes the response even when reading the body throws. The whole body is
                // buffered in memory before the coroutine resumes.
                val pair = response.use { it.code to it.body.bytes() }
                cont.resume(pair)
            } catch (e: IOException) {
                // A failure while reading the body resumes with that IOException, which send then
                // turns into Offline.
                cont.resumeWithException(e)
            }
        }

        // Connection, timeout and cancellation failures arrive here. OkHttp invokes exactly one of
        // onResponse or onFailure per call.
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }
    })
}

/**
 * Минимальный API-клиент.
 *
 *  - fast -> JSON CRUD
 *
 * Все сетевые вызовы — suspend.
 */
class DppApi(private val baseUrl: HttpUrl, client: OkHttpClient, headers: ClientHeaders) {
    /**
     * Derived from the injected client, so it shares that client's connection pool and dispatcher.
     * It adds the ClientHeaders interceptor and a 30-second read timeout.
     */
    private val fast = client.newBuilder()
        .addInterceptor(headers)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Built from fast rather than from client, so it inherits the headers interceptor and every
     * other setting. Only the read timeout changes, to MODEL_WAIT_SECONDS.
     */
    private val slow = fast.newBuilder()
        .readTimeout(MODEL_WAIT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * The body is encoded with the reified encodeToString and sent through fast. takeIf turns a
     * false confirmEmail into null, while true stays true.
     */
    suspend fun login(
        email: String,
        invite: String? = null,
        confirmEmail: Boolean = false,
    ): LoginAccepted =
        decode(
            request(
                "POST",
                "login",
                // The confirmation flag is only sent when it is set.
                apiJson.encodeToString<LoginRequest>(LoginRequest(email, invite, confirmEmail.takeIf { it }))
                    .toRequestBody(JSON),
                fast,
            ),
            LoginAccepted.serializer(),
        )

    /**
     * No token is passed here, unlike logout, so any authorization header can come only from the
     * ClientHeaders interceptor. The reply is decoded as a Session.
     */
    suspend fun completeLogin(requestId: UUID, code: String): Session =
        decode(
            request(
                "POST",
                "login/complete",
                apiJson.encodeToString<LoginComplete>(LoginComplete(requestId, code))
                    .toRequestBody(JSON),
                fast,
            ),
            Session.serializer(),
        )

    /**
     * Built by hand instead of through request so the caller's token can go into an explicit
     * Authorization header. OkHttp rejects a POST without a body, hence EMPTY. The reply body is
     * ignored, but a non-2xx status still throws from send.
     */
    suspend fun logout(token: String) {
        fast.send(
            Request.Builder()
                .url(api("logout"))
                .header("Authorization", "Bearer $token")
                .post(EMPTY)
                .build(),
        )
    }

    /**
     * Same shape as logout, but on logout/all.
     */
    suspend fun logoutAll(token: String) {
        fast.send(
            Request.Builder()
                .url(api("logout/all"))
                .header("Authorization", "Bearer $token")
                .post(EMPTY)
                .build(),
        )
    }

    /**
     * Uses request's defaults: no body and the fast client.
     */
    suspend fun me(): Me = decode(request("GET", "me"), Me.serializer())

    /**
     * The PATCH reply is decoded as the updated Me.
     */
    suspend fun patchMe(patch: MePatch): Me =
        decode(
            request(
                "PATCH",
                "me",
                apiJson.encodeToString<MePatch>(patch).toRequestBody(JSON),
                fast,
            ),
            Me.serializer(),
        )

    /**
     * Only success matters here. The returned bytes are dropped, and failures arrive as ApiFailure
     * from send.
     */
    suspend fun sendFeedback(feedback: FeedbackSend) {
        request(
            "POST",
            "feedback",
            apiJson.encodeToString<FeedbackSend>(feedback).toRequestBody(JSON),
        )
    }

    /**
     * Sent directly because the body is a StreamBody rather than encoded JSON. It goes through
     * fast, so a server that stays silent longer than 30 seconds makes the upload fail as Offline.
     */
    suspend fun uploadFeedbackAttachment(body: UploadBody): FeedbackAttachment =
        decode(
            fast.send(
                Request.Builder()
                    .url(api("feedback/attachments"))
                    .post(StreamBody(body))
                    .build(),
            ),
            FeedbackAttachment.serializer(),
        )

    suspend fun properties(): Properties =
        decode(request("GET", "properties"), Properties.serializer())


    /**
     * Paths are relative; each UUID goes into the path as its standard hyphenated text form through
     * string templates.
     */
    // Calls pick a client by passing it as the last argument of request: accepting a manual offer
    // goes through slow, while creating a property and dismissing an offer go through fast.

    // ── Properties ────────────────────────────────────────────────────────────

    suspend fun createProperty(property: PropertyCreate): Property =
        decode(request("POST", "properties", apiJson.encodeToString(PropertyCreate.serializer(), property).toRequestBody(JSON), fast), Property.serializer())

    // ── Assets ────────────────────────────────────────────────────────────────

    suspend fun assets(propertyId: UUID): Assets =
        decode(request("GET", "properties/$propertyId/assets"), Assets.serializer())

    /**
     * A single-asset read, decoded as Wire.Asset, the same type the manual-offer and schedule
     * mutations below return.
     */
    suspend fun asset(propertyId: UUID, assetId: UUID): Wire.Asset =
        decode(request("GET", "properties/$propertyId/assets/$assetId"), Wire.Asset.serializer())

    // ── Manual offers ─────────────────────────────────────────────────────────

    suspend fun acceptManual(propertyId: UUID, assetId: UUID, offerId: UUID): Wire.Asset =
        decode(
            request("POST", "properties/$propertyId/assets/$assetId/manual",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId)).toRequestBody(JSON), slow),
            Wire.Asset.serializer(),
        )

    /**
     * Uses the same ManualOfferRef body as acceptManual, but goes on fast and under
     * manual/dismiss.
     */
    suspend fun dismissManual(propertyId: UUID, assetId: UUID, offerId: UUID): Wire.Asset =
        decode(
            request("POST", "properties/$propertyId/assets/$assetId/manual/dismiss",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId)).toRequestBody(JSON), fast),
            Wire.Asset.serializer(),
        )

    // ── Model schedule ────────────────────────────────────────────────────────

    suspend fun modelSchedule(propertyId: UUID, assetId: UUID): ModelSchedule =
        decode(request("GET", "properties/$propertyId/assets/$assetId/model-schedule"), ModelSchedule.serializer())


    /**
     * Posts the ModelScheduleApply body and returns the asset as it stands afterwards, decoded as
     * Wire.Asset.
     */
    suspend fun applyModelSchedule(
        propertyId: UUID,
        assetId: UUID,
        apply: ModelScheduleApply,
    ): Wire.Asset =
        decode(
            request(
                "POST",
                "properties/$propertyId/assets/$assetId/model-schedule/apply",
                apiJson.encodeToString(ModelScheduleApply.serializer(), apply).toRequestBody(JSON),
                fast,
            ),
            Wire.Asset.serializer(),
        )

    /**
     * Reuses ManualOfferRef as the body, so this offer is referenced the same way as in the
     * manual-offer calls, but under model-schedule/dismiss.
     */
    suspend fun dismissScheduleOffer(
        propertyId: UUID,
        assetId: UUID,
        offerId: UUID,
    ): Wire.Asset =
        decode(
            request(
                "POST",
                "properties/$propertyId/assets/$assetId/model-schedule/dismiss",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId))
                    .toRequestBody(JSON),
                fast,
            ),
            Wire.Asset.serializer(),
        )

    suspend fun digest(propertyId: UUID): Wire.PropertyDigest =
        decode(
            request("GET", "properties/$propertyId/digest"),
            Wire.PropertyDigest.serializer(),
        )

    /**
     * One of the reads not scoped to a property id.
     */
    suspend fun assetKinds(): AssetKinds =
        decode(request("GET", "asset-kinds"), AssetKinds.serializer())

    suspend fun tags(propertyId: UUID): Tags =
        decode(request("GET", "properties/$propertyId/tags"), Tags.serializer())

    suspend fun locations(propertyId: UUID): Locations =
        decode(request("GET", "properties/$propertyId/locations"), Locations.serializer())

    /**
     * clientEventId is supplied by the caller and sent in the body alongside the title. A null
     * parentId is passed through into LocationCreate as null.
     */
    suspend fun createLocation(
        propertyId: UUID,
        title: String,
        parentId: UUID?,
        clientEventId: UUID,
    ): Location {
        val path = "properties/$propertyId/locations"
        val create = LocationCreate(title, parentId, clientEventId)
        val body = apiJson.encodeToString(LocationCreate.serializer(), create).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Location.serializer())
    }

    /**
     * A GET on the same path that renameLocation patches and deleteLocation deletes. The reply is
     * decoded as Place rather than Location.
     */
    suspend fun place(propertyId: UUID, locationId: UUID): Place {
        val path = "properties/$propertyId/locations/$locationId"
        return decode(request("GET", path), Place.serializer())
    }

    /**
     * Only the title is sent, wrapped in LocationRename. The PATCH reply is a Location.
     */
    suspend fun renameLocation(propertyId: UUID, locationId: UUID, title: String): Location {
        val path = "properties/$propertyId/locations/$locationId"
        val rename = LocationRename(title)
        val body = apiJson.encodeToString(LocationRename.serializer(), rename).toRequestBody(JSON)
        return decode(request("PATCH", path, body, fast), Location.serializer())
    }

    /**
     * The DELETE carries no body, which OkHttp permits for this method. The reply is ignored, but
     * a non-2xx status still throws.
     */
    suspend fun deleteLocation(propertyId: UUID, locationId: UUID) {
        request("DELETE", "properties/$propertyId/locations/$locationId")
    }

    suspend fun createAsset(propertyId: UUID, create: AssetCreate): Wire.Asset {
        val path = "properties/$propertyId/assets"
        val body = apiJson.encodeToString(AssetCreate.serializer(), create).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Wire.Asset.serializer())
    }

    /**
     * Reads the form of an existing asset from the asset path with /form appended.
     */
    suspend fun assetForm(propertyId: UUID, assetId: UUID): AssetForm {
        val path = "properties/$propertyId/assets/$assetId/form"
        return decode(request("GET", path), AssetForm.serializer())
    }

    suspend fun patchAsset(propertyId: UUID, assetId: UUID, patch: AssetPatch): Wire.Asset {
        val path = "properties/$propertyId/assets/$assetId"
        val body = apiJson.encodeToString(AssetPatch.serializer(), patch).toRequestBody(JSON)
        return decode(request("PATCH", path, body, fast), Wire.Asset.serializer())
    }


    /**
     * request only takes a path, so the query is built here through HttpUrl.Builder, which encodes
     * the values. Each parameter is added only when set. Example: draftId null and opened true
     * give …/drafts?opened=true, and both unset give a bare …/drafts.
     */
    suspend fun drafts(propertyId: UUID, draftId: UUID?, opened: Boolean): Wire.Drafts {
        val url = api("properties/$propertyId/drafts").newBuilder()
        if (draftId != null) url.addQueryParameter("draft", draftId.toString())
        if (opened) url.addQueryParameter("opened", "true")
        // An explicit GET that bypasses request but still uses fast.
        val request = Request.Builder().url(url.build()).get().build()
        return decode(fast.send(request), Wire.Drafts.serializer())
    }

    suspend fun confirmDraft(propertyId: UUID, draftId: UUID, confirm: DraftConfirm): Settled {
        val path = "properties/$propertyId/drafts/$draftId/confirm"
        val body = apiJson.encodeToString(DraftConfirm.serializer(), confirm).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Settled.serializer())
    }

    /**
     * Uses the confirmDraft path with /documents appended and a DocumentDraftConfirm body. Both
     * calls return Settled.
     */
    suspend fun confirmDocumentDraft(
        propertyId: UUID,
        draftId: UUID,
        confirm: DocumentDraftConfirm
    ): Settled {
        val path = "properties/$propertyId/drafts/$draftId/confirm/documents"
        val body = apiJson.encodeToString(DocumentDraftConfirm.serializer(), confirm).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Settled.serializer())
    }

    /**
     * Sends EMPTY because OkHttp requires a body for POST. The reply is discarded.
     */
    suspend fun rejectDraft(propertyId: UUID, draftId: UUID) {
        request("POST", "properties/$propertyId/drafts/$draftId/reject", EMPTY)
    }

    /**
     * A GET on the same path that merge POSTs to.
     */
    suspend fun mergeOptions(propertyId: UUID, assetId: UUID): MergeOptions {
        val path = "properties/$propertyId/assets/$assetId/merge"
        return decode(request("GET", path), MergeOptions.serializer())
    }

    /**
     * targetId and origin travel together in one MergeRequest body. The reply is decoded as
     * Wire.Merged.
     */
    suspend fun merge(
        propertyId: UUID,
        assetId: UUID,
        targetId: UUID,
        origin: MergeRequest.Origin
    ): Wire.Merged {
        val path = "properties/$propertyId/assets/$assetId/merge"
        val body = apiJson.encodeToString(MergeRequest.serializer(), MergeRequest(targetId, origin)).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Wire.Merged.serializer())
    }

    /**
     * The undo is a POST with EMPTY on merge/undo. Its reply is decoded as Wire.Restored.
     */
    suspend fun undoMerge(propertyId: UUID, assetId: UUID): Wire.Restored {
        val path = "properties/$propertyId/assets/$assetId/merge/undo"
        return decode(request("POST", path, EMPTY), Wire.Restored.serializer())
    }

    // ---------- Свойство ----------

    suspend fun improve(propertyId: UUID): Improve =
        decode(request("GET", "properties/$propertyId/improve"), Improve.serializer())

    // ---------- Скачивание ----------

    /** wire-путь или готовый URL: качаем как есть */
    suspend fun bytes(pathOrUrl: String): ByteArray {
        // абсолютный URL допускается только на тот же хост и порт, что и api
        val url = baseUrl.resolve(pathOrUrl)?.takeIf { it.host == baseUrl.host && it.port == baseUrl.port }
            ?: throw ApiFailure(
                ErrorCode.Internal,
                0,
                "",
                cause = IllegalArgumentException("чужой адрес: $pathOrUrl"),
            )
        // baseUrl.resolve resolves a relative wire path against the base URL and keeps an absolute
        // URL as it is. Unlike api(), no api/v1 prefix is added. An unparseable result, or one on
        // another host or port, throws ApiFailure(Internal, 0, …) before any request is made. The
        // Request builder defaults to GET, and the call goes through fast.
        return fast.send(Request.Builder().url(url).build())
    }

    // ---------- Медиа ----------

    /**
     * [recognize] допустим только для [Purpose.Document], [assetId] — только
     * для [Purpose.Nameplate].
     */
    suspend fun uploadMedia(
        propertyId: UUID,
        purpose: Purpose,
        body: UploadBody,
        recognize: Boolean = false,
        assetId: UUID? = null,
    ): MediaAccepted {
        // Both checks run before any network work and throw IllegalArgumentException. Example:
        // purpose Nameplate with recognize true fails here, and so does any purpose other than
        // Nameplate with an assetId.
        require(!recognize || purpose == Purpose.Document) { "recognize у $purpose" }
        require(assetId == null || purpose == Purpose.Nameplate) { "asset_id у $purpose" }
        // purpose is always in the query. recognize=true and asset_id appear only when set, so
        // Document with recognize gives purpose and recognize, and Nameplate with an asset gives
        // purpose and asset_id.
        val url = api("properties/$propertyId/media").newBuilder()
            .addQueryParameter("purpose", purpose.wire)
            .apply { if (recognize) addQueryParameter("recognize", "true") }
            .apply { if (assetId != null) addQueryParameter("asset_id", assetId.toString()) }
            .build()
        val request = Request.Builder()
            .url(url)
            .post(StreamBody(body))
            .build()
        // The upload goes through fast, so the 30-second read timeout applies while waiting for
        // the server's reply.
        return decode(fast.send(request), MediaAccepted.serializer())
    }

    suspend fun gallery(propertyId: UUID): Wire.Gallery =
        decode(request("GET", "properties/$propertyId/media"), Wire.Gallery.serializer())

    /**
     * Uses the top-level media/{id} path with no property segment, unlike gallery.
     */
    suspend fun media(id: UUID): Wire.MediaStatus =
        decode(request("GET", "media/$id"), Wire.MediaStatus.serializer())

    // ---------- Центр ответов ----------

    suspend fun startAsk(
        propertyId: UUID,
        question: String,
        assetId: UUID? = null,
    ): AskAccepted = decode(
        request(
            "POST",
            "properties/$propertyId/asks",
            body = apiJson.encodeToString(AskRequest.serializer(), AskRequest(question, assetId)).toRequestBody(JSON),
            client = slow,
        ),
        AskAccepted.serializer(),
    )

    /**
     * Continues an existing ask by its id on slow. The path has no property segment, unlike
     * startAsk.
     */
    suspend fun continueAsk(id: UUID, question: String): AskAccepted = decode(
        request(
            "POST",
            "asks/$id/messages",
            body = apiJson.encodeToString(AskContinue.serializer(), AskContinue(question)).toRequestBody(JSON),
            client = slow,
        ),
        AskAccepted.serializer(),
    )

    /**
     * Client for the property, ask and problem endpoints. Of the ask and problem calls, only ask
     * start and continue, transcription and problem start and append use [slow]; the others rely
     * on the default client of request.
     */

    suspend fun retryAsk(id: UUID): AskAccepted =
        decode(request("POST", "asks/$id/retry", EMPTY), AskAccepted.serializer())

    suspend fun askThread(id: UUID): Wire.AskThread =
        decode(request("GET", "asks/$id"), Wire.AskThread.serializer())

    /**
     * Uploads WAV audio for a property on the slow client and returns its transcript.
     * [surface] is sent as the `surface` query parameter.
     */
    suspend fun transcribe(propertyId: UUID, surface: Surface, wav: ByteArray): Transcript {
        // surface.wire becomes the value of the surface query parameter, encoded by the builder.
        val url = api("properties/$propertyId/transcribe").newBuilder()
            .addQueryParameter("surface", surface.wire).build()
        // The body is raw WAV bytes labelled audio/wav, not JSON.
        val req = Request.Builder().url(url).post(wav.toRequestBody(WAV)).build()
        // Sent on slow, so the reply may take up to MODEL_WAIT_SECONDS between reads.
        return decode(slow.send(req), Transcript.serializer())
    }

    /** Start a problem on a property from text and an optional asset. */
    suspend fun startProblem(propertyId: UUID, text: String, assetId: UUID? = null): ProblemAccepted =
        decode(
            request(
                "POST",
                "properties/$propertyId/problems",
                apiJson.encodeToString(ProblemStart.serializer(), ProblemStart(text, assetId)).toRequestBody(JSON),
                slow,
            ),
            ProblemAccepted.serializer(),
        )

    /** Append to a problem: more text, a media item, an asset, a location and/or `unpin`. */
    suspend fun addProblemMessage(
        id: UUID,
        text: String? = null,
        mediaId: UUID? = null,
        assetId: UUID? = null,
        locationId: UUID? = null,
        unpin: Boolean? = null,
    ): ProblemAccepted =
        decode(
            request(
                "POST",
                "problems/$id/messages",
                apiJson.encodeToString(ProblemAdd.serializer(), ProblemAdd(text, mediaId, assetId, locationId, unpin))
                    .toRequestBody(JSON),
                slow,
            ),
            ProblemAccepted.serializer(),
        )

    /** Retry a problem. */
    suspend fun retryProblem(id: UUID): ProblemAccepted =
        decode(request("POST", "problems/$id/retry", EMPTY), ProblemAccepted.serializer())

    /** One problem by id. */
    suspend fun problem(id: UUID): Wire.Problem =
        decode(request("GET", "problems/$id"), Wire.Problem.serializer())


    // ── Works ────────────────────────────────────────────────────────────────

    suspend fun works(propertyId: UUID, assetId: UUID? = null): Wire.Works =
        decode(request("GET", scoped(propertyId, assetId, "works")), Wire.Works.serializer())

    suspend fun createWork(propertyId: UUID, work: WorkCreate): Wire.Work =
        decode(
            request(
                "POST", "properties/$propertyId/works",
                apiJson.encodeToString(WorkCreate.serializer(), work).toRequestBody(JSON),
                fast,
            ),
            Wire.Work.serializer(),
        )

    suspend fun deleteWork(propertyId: UUID, workId: UUID) {
        request("DELETE", "properties/$propertyId/works/$workId")
    }

    /** Semantic parse of an entry, on the slow client. */
    suspend fun parseWork(propertyId: UUID, parse: WorkParse): Wire.WorkParsed =
        decode(
            request(
                "POST", "properties/$propertyId/works/parse",
                apiJson.encodeToString(WorkParse.serializer(), parse).toRequestBody(JSON),
                client = slow,
            ),
            Wire.WorkParsed.serializer(),
        )

    // ── Incidents ────────────────────────────────────────────────────────────

    suspend fun incidents(propertyId: UUID, assetId: UUID? = null): Wire.Incidents =
        decode(request("GET", scoped(propertyId, assetId, "incidents")), Wire.Incidents.serializer())

    /**
     * The reply is decoded as Wire.IncidentRecorded, a different type from the Wire.Incident that
     * resolveIncident returns.
     */
    suspend fun createIncident(propertyId: UUID, incident: IncidentCreate): Wire.IncidentRecorded =
        decode(
            request(
                "POST", "properties/$propertyId/incidents",
                apiJson.encodeToString(IncidentCreate.serializer(), incident).toRequestBody(JSON),
                fast,
            ),
            Wire.IncidentRecorded.serializer(),
        )

    /**
     * Posts an IncidentResolve body and decodes the updated Wire.Incident.
     */
    suspend fun resolveIncident(propertyId: UUID, incidentId: UUID, resolve: IncidentResolve): Wire.Incident =
        decode(
            request(
                "POST", "properties/$propertyId/incidents/$incidentId/resolve",
                apiJson.encodeToString(IncidentResolve.serializer(), resolve).toRequestBody(JSON),
                fast,
            ),
            Wire.Incident.serializer(),
        )


    /**
     * Two clients are held so calls can pick one. parseIncident is the only call here that passes
     * slow. Create and resolve calls pass fast explicitly. The rest leave the choice to request.
     */
    suspend fun deleteIncident(propertyId: UUID, incidentId: UUID) {
        // A DELETE with no body on request's default fast client. The reply is ignored.
        request("DELETE", "properties/$propertyId/incidents/$incidentId")
    }

    /** Asks the server to parse an incident; this call goes through the slow client. */
    suspend fun parseIncident(propertyId: UUID, parse: IncidentParse): Wire.IncidentParsed =
        decode(
            request(
                "POST",
                "properties/$propertyId/incidents/parse",
                apiJson.encodeToString(IncidentParse.serializer(), parse).toRequestBody(JSON),
                slow,
            ),
            Wire.IncidentParsed.serializer(),
        )

    // ---- Notes ----

    suspend fun notes(propertyId: UUID, assetId: UUID? = null): Notes =
        decode(request("GET", scoped(propertyId, assetId, "notes")), Notes.serializer())

    suspend fun createNote(propertyId: UUID, note: NoteCreate): Note =
        decode(
            request(
                "POST",
                "properties/$propertyId/notes",
                apiJson.encodeToString(NoteCreate.serializer(), note).toRequestBody(JSON),
                fast,
            ),
            Note.serializer(),
        )

    suspend fun deleteNote(propertyId: UUID, noteId: UUID) {
        request("DELETE", "properties/$propertyId/notes/$noteId")
    }

    // ---- Documents ----

    suspend fun documents(propertyId: UUID, assetId: UUID? = null): Documents =
        decode(request("GET", scoped(propertyId, assetId, "documents")), Documents.serializer())

    suspend fun createDocument(propertyId: UUID, document: DocumentCreate): Document =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents",
                apiJson.encodeToString(DocumentCreate.serializer(), document).toRequestBody(JSON),
                fast,
            ),
            Document.serializer(),
        )

    suspend fun deleteDocument(propertyId: UUID, documentId: UUID) {
        request("DELETE", "properties/$propertyId/documents/$documentId")
    }


    /** Links a document to an asset. */
    suspend fun linkDocument(propertyId: UUID, documentId: UUID, link: DocumentLinkCreate): Document =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents/$documentId/link",
                apiJson.encodeToString(DocumentLinkCreate.serializer(), link).toRequestBody(JSON),
                fast,
            ),
            Document.serializer(),
        )

    // ── Maintenance schedules ────────────────────────────────────────────────

    /** Current schedule of a document. */
    suspend fun schedule(propertyId: UUID, documentId: UUID): Wire.Schedule =
        decode(
            request("GET", "properties/$propertyId/documents/$documentId/schedule"),
            Wire.Schedule.serializer(),
        )

    /** Asks the server to extract a schedule from the document. */
    suspend fun extractSchedule(propertyId: UUID, documentId: UUID): Wire.Schedule =
        decode(
            request("POST", "properties/$propertyId/documents/$documentId/schedule/extract", EMPTY),
            Wire.Schedule.serializer(),
        )

    /** Posts the schedule to apply to the document. */
    suspend fun applySchedule(propertyId: UUID, documentId: UUID, apply: ScheduleApply): Wire.Schedule =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents/$documentId/schedule/apply",
                apiJson.encodeToString(ScheduleApply.serializer(), apply).toRequestBody(JSON),
                fast,
            ),
            Wire.Schedule.serializer(),
        )

    // ── Reminders ────────────────────────────────────────────────────────────

    suspend fun reminders(propertyId: UUID, assetId: UUID? = null): Wire.Reminders =
        decode(
            request("GET", scoped(propertyId, assetId, "reminders")),
            Wire.Reminders.serializer(),
        )

    suspend fun createReminder(propertyId: UUID, reminder: ReminderCreate): Wire.Reminder =
        decode(
            request(
                "POST",
                "properties/$propertyId/reminders",
                apiJson.encodeToString(ReminderCreate.serializer(), reminder).toRequestBody(JSON),
                fast,
            ),
            Wire.Reminder.serializer(),
        )

    /** `GET …/reminders/{r}/form` — fetches the reminder's form as a [ReminderForm]. */
    suspend fun reminderForm(propertyId: UUID, reminderId: UUID): ReminderForm =
        decode(request("GET", "properties/$propertyId/reminders/$reminderId/form"), ReminderForm.serializer())

    /** `POST …/snooze` — snoozes the reminder; returns the updated [Wire.Reminder]. */
    suspend fun snoozeReminder(propertyId: UUID, reminderId: UUID, snooze: ReminderSnooze): Wire.Reminder =
        decode(
            request(
                "POST", "properties/$propertyId/reminders/$reminderId/snooze", apiJson.encodeToString(ReminderSnooze.serializer(), snooze).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminder.serializer(),
        )

    /** `POST …/reschedule` — reschedules the reminder; returns the updated [Wire.Reminder]. */
    suspend fun rescheduleReminder(propertyId: UUID, reminderId: UUID, reschedule: ReminderReschedule): Wire.Reminder =
        decode(
            request(
                "POST", "properties/$propertyId/reminders/$reminderId/reschedule", apiJson.encodeToString(ReminderReschedule.serializer(), reschedule).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminder.serializer(),
        )

    /** `DELETE …/reminders/{r}` — disables the reminder. */
    suspend fun disableReminder(propertyId: UUID, reminderId: UUID) {
        // Disabling is an HTTP DELETE on the reminder path. No body is sent and the reply is
        // ignored.
        request("DELETE", "properties/$propertyId/reminders/$reminderId")
    }

    /** `POST …/assets/{a}/reminders/defaults` — applies reminder defaults to the asset;
     *  returns the resulting [Wire.Reminders]. */
    suspend fun applyReminderDefaults(propertyId: UUID, assetId: UUID, apply: ReminderDefaultsApply): Wire.Reminders =
        decode(
            request(
                "POST", "properties/$propertyId/assets/$assetId/reminders/defaults", apiJson.encodeToString(ReminderDefaultsApply.serializer(), apply).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminders.serializer(),
        )

    /** `POST …/assets/{a}/conditions` — sets the asset's conditions; returns the resulting
     *  [Wire.Reminders]. */
    suspend fun setConditions(propertyId: UUID, assetId: UUID, conditions: ConditionsSet): Wire.Reminders =
        decode(
            request(
                "POST", "properties/$propertyId/assets/$assetId/conditions", apiJson.encodeToString(ConditionsSet.serializer(), conditions).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminders.serializer(),
        )

    /* ---- discovery ---- */

    suspend fun attention(propertyId: UUID): Wire.Attention =
        get("properties/$propertyId/attention")

    /**
     * The URL is built with HttpUrl.Builder so that q is percent-encoded. The reply is then read
     * through fast.
     */
    suspend fun search(propertyId: UUID, query: String): Wire.Search {
        val url = api("properties/$propertyId/search").newBuilder()
            .addQueryParameter("q", query).build()
        return decode(fast.send(Request.Builder().url(url).get().build()), Wire.Search.serializer())
    }

    /* ---- sharing ---- */

    suspend fun shareForm(propertyId: UUID, scope: ShareScope, scopeId: UUID): Wire.ShareForm =
        get(sharePath(propertyId, scope, scopeId))

    @Throws(ApiFailure::class)
    suspend fun createShare(
        propertyId: UUID,
        scope: ShareScope,
        scopeId: UUID,
        blocks: List<String>,
        question: String?,
        ttlDays: Int,
        replace: UUID?,
    ): Wire.ShareCreated {
        // sharePath throws IllegalArgumentException for ShareScope.Unknown before any request is
        // made.
        val path = sharePath(propertyId, scope, scopeId)
        // Named arguments map blocks, ttlDays, question and replace onto the ShareCreate fields. A
        // null question or replace is passed through as null.
        val body = apiJson.encodeToString(
            ShareCreate.serializer(),
            ShareCreate(
                shareBlocks = blocks, shareTtl = ttlDays, shareQuestion = question, shareReplace = replace,
            ),
        ).toRequestBody(JSON)
        // A POST on request's default fast client. A non-2xx status throws from send before
        // decoding.
        val bytes = request("POST", path, body)
        // Decoded inline instead of through decode. A body that fails to parse becomes
        // ApiFailure(Internal, 200, "") without the parse exception attached.
        return try {
            apiJson.decodeFromString(Wire.ShareCreated.serializer(), bytes.decodeToString())
        } catch (e: IllegalArgumentException) {
            throw ApiFailure(ErrorCode.Internal, 200, "")
        }
    }

    suspend fun revokeShare(propertyId: UUID, grantId: UUID): Wire.Share =
        decode(request("POST", "properties/$propertyId/shares/$grantId/revoke", EMPTY), Wire.Share.serializer())

    private fun sharePath(propertyId: UUID, scope: ShareScope, scopeId: UUID): String {
        // The when is exhaustive over the three ShareScope entries. Example: Asset with ids P and
        // S gives properties/P/assets/S/share.
        val seg = when (scope) {
            ShareScope.Incident -> "incidents"
            ShareScope.Asset -> "assets"
            ShareScope.Unknown -> throw IllegalArgumentException("ссылка на незнакомый скоуп")
        }
        return "properties/$propertyId/$seg/$scopeId/share"
    }

    /** Путь раздела имущества или, если задан, его актива. */
    private fun scoped(propertyId: UUID, assetId: UUID?, section: String): String =
        if (assetId == null) "properties/$propertyId/$section"
        else "properties/$propertyId/assets/$assetId/$section"

    /**
     * Resolved relative to baseUrl, so the base path's trailing slash matters. A base path ending
     * in app/ yields …/app/api/v1/…, while one ending in app without the slash drops that segment.
     * !! throws NullPointerException if resolution returns null.
     */
    private fun api(path: String): HttpUrl = baseUrl.resolve("api/v1/$path")!!

    /**
     * A reified helper for GETs. attention and shareForm use it, and it infers the serializer from
     * the expected return type.
     */
    private suspend inline fun <reified T> get(path: String): T =
        decode(request("GET", path), serializer<T>())

    private suspend inline fun <reified B, reified T> post(
        path: String,
        body: B,
        client: OkHttpClient = fast,
    ): T = decode(request("POST", path, json(body), client), serializer<T>())

    private suspend inline fun <reified B, reified T> write(
        method: String,
        path: String,
        body: B,
        client: OkHttpClient = fast,
    ): T = decode(request(method, path, json(body), client), serializer<T>())

    private inline fun <reified B> json(body: B) = apiJson.encodeToString(serializer<B>(), body).toRequestBody(JSON)

    /**
     * Defaults to no body and the fast client. OkHttp's method() throws IllegalArgumentException
     * for POST or PATCH with a null body, so those callers pass EMPTY or encoded JSON.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: RequestBody? = null,
        client: OkHttpClient = fast,
    ): ByteArray = client.send(Request.Builder().url(api(path)).method(method, body).build())

    private suspend inline fun <reified T> OkHttpClient.call(url: HttpUrl, body: RequestBody): T =
        decode(this.send(Request.Builder().url(url).post(body).build()), serializer<T>())

    /** Разбор ответа; непонятный JSON становится внутренней ошибкой API. */
    private fun <T> decode(body: ByteArray, serializer: KSerializer<T>): T =
        try {
            // The body bytes are read as UTF-8 text before parsing.
            apiJson.decodeFromString(serializer, body.decodeToString())
        } catch (e: IllegalArgumentException) {
            // kotlinx SerializationException extends IllegalArgumentException, so both malformed
            // JSON and a shape mismatch land here. They become ApiFailure(Internal, 200, …) with
            // the cause kept.
            throw ApiFailure(ErrorCode.Internal, 200, "", cause = e)
        }

    private companion object {
        /**
         * The media type of every JSON-encoded request body.
         */
        val JSON = "application/json".toMediaType()
        /**
         * The content type of the transcribe upload.
         */
        val WAV = "audio/wav".toMediaType()
        /**
         * A zero-length body with no content type, shared by all the bodiless POSTs.
         */
        val EMPTY = ByteArray(0).toRequestBody()
    }
}
