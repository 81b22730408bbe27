package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.ProblemAccepted
import tech.dorvinix.dpp.api.model.ProblemAdd
import tech.dorvinix.dpp.api.model.ProblemStart
import tech.dorvinix.dpp.api.model.Transcript

/**
 * Client for the property, ask and problem endpoints. Only transcription and problem start and
 * append use [slow]; the other calls rely on the default client of request.
 */
class DppApi(
    private val slow: OkHttpClient,
) {
    private companion object {
        val WAV = "audio/wav".toMediaType()
        /**
         * OkHttp rejects a POST without a body, so the retry calls send this zero-length body. One
         * instance serves every call, since a body built from a byte array can be written more
         * than once.
         */
        val EMPTY = ByteArray(0).toRequestBody()
    }

    suspend fun retryAsk(id: UUID): AskAccepted =
        decode(request("POST", "asks/$id/retry", EMPTY), AskAccepted.serializer())

    suspend fun askThread(id: UUID): Wire.AskThread =
        decode(request("GET", "asks/$id"), Wire.AskThread.serializer())

    /**
     * Uploads WAV audio for a property on the slow client and returns its transcript.
     * [surface] is sent as the `surface` query parameter.
     */
    suspend fun transcribe(propertyId: UUID, surface: Surface, wav: ByteArray): Transcript {
        // This goes around request because it needs a query parameter; addQueryParameter
        // percent-encodes surface.wire.
        val url = api("properties/$propertyId/transcribe").newBuilder()
            .addQueryParameter("surface", surface.wire).build()
        // The body is the raw WAV bytes, labelled audio/wav rather than JSON.
        val req = Request.Builder().url(url).post(wav.toRequestBody(WAV)).build()
        return decode(slow.send(req), Transcript.serializer())
    }

    /** Start a problem on a property from text and an optional asset. */
    suspend fun startProblem(propertyId: UUID, text: String?, assetId: UUID? = null): ProblemAccepted =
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

}
