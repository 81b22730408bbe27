package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.AskContinue
import tech.dorvinix.dpp.api.model.AskRequest
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.MediaAccepted

// This file shows part 6 of 12 of the DppApi class. This part holds the
// request methods for properties, media and asks.
// Members used here but declared in other parts:
//   private val JSON: MediaType
//   private fun api(path: String): HttpUrl
//   private suspend fun request(method: String, path: String, body: RequestBody? = null, client: OkHttpClient? = null): ByteArray
//   private fun <T> decode(body: ByteArray, serializer: KSerializer<T>): T
class DppApi(
    private val baseUrl: HttpUrl,
    private val fast: OkHttpClient,
    private val slow: OkHttpClient,
) {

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
        // Reached only when the resolved URL has baseUrl's host and port; a relative path always
        // passes, since resolve keeps the base host. OkHttp sends it as a GET.
        return send(fast, Request.Builder().url(url).build())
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
        // A false recognize is allowed for any purpose; only true is limited to Document. The
        // check throws IllegalArgumentException before any request goes out.
        require(!recognize || purpose == Purpose.Document) { "recognize у $purpose" }
        // A null assetId is allowed for any purpose; a set one only for Nameplate.
        require(assetId == null || purpose == Purpose.Nameplate) { "asset_id у $purpose" }
        // The recognize and asset_id query parameters are added only when set, so defaults leave
        // them out.
        val url = api("properties/$propertyId/media").newBuilder()
            .addQueryParameter("purpose", purpose.wire)
            .apply { if (recognize) addQueryParameter("recognize", "true") }
            .apply { if (assetId != null) addQueryParameter("asset_id", assetId.toString()) }
            .build()
        val request = Request.Builder()
            .url(url)
            .post(StreamBody(body))
            .build()
        // The upload goes out on the fast client, unlike the ask calls.
        return decode(send(fast, request), MediaAccepted.serializer())
    }

    suspend fun gallery(propertyId: UUID): Wire.Gallery =
        decode(request("GET", "properties/$propertyId/media"), Wire.Gallery.serializer())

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
     * Uses the slow client like startAsk and returns the same AskAccepted shape.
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

}
