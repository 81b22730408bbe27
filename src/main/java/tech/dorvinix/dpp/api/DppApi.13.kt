package tech.dorvinix.dpp.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.ShareCreate
import java.util.UUID

class DppApi(
    private val baseUrl: HttpUrl,
    private val fast: OkHttpClient,
) {

    /* ---- discovery ---- */

    suspend fun attention(propertyId: UUID): Wire.Attention =
        get("properties/$propertyId/attention")

    suspend fun search(propertyId: UUID, query: String): Wire.Search {
        val url = api("properties/$propertyId/search").newBuilder()
            .addQueryParameter("q", query).build()
        // Built here rather than via request() because request() accepts only a path and cannot
        // add query parameters; addQueryParameter percent-encodes the query.
        return decode(send(fast, Request.Builder().url(url).get().build()), Wire.Search.serializer())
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
        val path = sharePath(propertyId, scope, scopeId)
        val body = apiJson.encodeToString(
            ShareCreate.serializer(),
            ShareCreate(
                blocks = blocks, ttlDays = ttlDays, question = question, replaceId = replace,
            ),
        ).toRequestBody(JSON)
        val bytes = request("POST", path, body)
        return try {
            apiJson.decodeFromString(Wire.ShareCreated.serializer(), bytes.decodeToString())
        } catch (e: IllegalArgumentException) {
            // A 2xx body that is not valid JSON or does not match ShareCreated is reported as an
            // internal error with status 200.
            throw ApiFailure(ErrorCode.Internal, 200, "")
        }
    }

    suspend fun revokeShare(propertyId: UUID, grantId: UUID): Wire.Share =
        decode(request("POST", "properties/$propertyId/shares/$grantId/revoke", EMPTY), Wire.Share.serializer())

    private fun sharePath(propertyId: UUID, scope: ShareScope, scopeId: UUID): String {
        val seg = when (scope) {
            ShareScope.Incident -> "incidents"
            ShareScope.Asset -> "assets"
            // An unknown scope fails before any request is sent.
            ShareScope.Unknown -> throw IllegalArgumentException("ссылка на незнакомый скоуп")
        }
        return "properties/$propertyId/$seg/$scopeId/share"
    }

    /** Путь раздела имущества или, если задан, его актива. */
    private fun scoped(propertyId: UUID, assetId: UUID?, section: String): String =
        if (assetId == null) "properties/$propertyId/$section"
        else "properties/$propertyId/assets/$assetId/$section"

    /**
     * The path is resolved relative to baseUrl, so a baseUrl without a trailing slash has its last
     * segment replaced by "api/v1".
     */
    private fun api(path: String): HttpUrl = baseUrl.resolve("api/v1/$path")!!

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
     * The null body default suits GET; POST callers must pass a body, EMPTY if there is no
     * payload.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: RequestBody? = null,
        client: OkHttpClient = fast,
    ): ByteArray = send(client, Request.Builder().url(api(path)).method(method, body).build())

    private suspend inline fun <reified T> OkHttpClient.call(url: HttpUrl, body: RequestBody): T =
        decode(send(this, Request.Builder().url(url).post(body).build()), serializer<T>())

    /** Разбор ответа; непонятный JSON становится внутренней ошибкой API. */
    private fun <T> decode(body: ByteArray, serializer: KSerializer<T>): T =
        try {
            // Bytes are decoded as UTF-8; the serialization exceptions caught below extend
            // IllegalArgumentException.
            apiJson.decodeFromString(serializer, body.decodeToString())
        } catch (e: IllegalArgumentException) {
            throw ApiFailure(ErrorCode.Internal, 200, "", cause = e)
        }

    private companion object {
        val JSON = "application/json".toMediaType()
        val WAV = "audio/wav".toMediaType()
        /**
         * A zero-length body for POST calls that send no payload; OkHttp rejects POST with a null
         * body.
         */
        val EMPTY = ByteArray(0).toRequestBody()
    }
}
