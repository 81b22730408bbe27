package tech.dorvinix.dpp.api

import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse

/** Thrown when an API call fails. */
class ApiException(message: String, val status: Int? = null) : Exception(message)

/**
 * Client for the DPP API. Request / response DTOs come from the `api/model` package.
 */
class DppApi(
    private val fast: OkHttpClient,   // fast path (CRUD)
    private val slow: OkHttpClient,   // slow path (AI parse)
    private val fail: (ApiError) -> Unit = {},
) {
    private companion object {
        val JSON = "application/json".toMediaType()
    }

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

    // The response body is never decoded, so any body the server returns is ignored.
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

    suspend fun createIncident(propertyId: UUID, incident: IncidentCreate): Wire.IncidentRecorded =
        decode(
            request(
                "POST", "properties/$propertyId/incidents",
                apiJson.encodeToString(IncidentCreate.serializer(), incident).toRequestBody(JSON),
                fast,
            ),
            Wire.IncidentRecorded.serializer(),
        )

    suspend fun resolveIncident(propertyId: UUID, incidentId: UUID, resolve: IncidentResolve): Wire.Incident =
        decode(
            request(
                "POST", "properties/$propertyId/incidents/$incidentId/resolve",
                apiJson.encodeToString(IncidentResolve.serializer(), resolve).toRequestBody(JSON),
                fast,
            ),
            Wire.Incident.serializer(),
        )

    // ── Plumbing ─────────────────────────────────────────────────────────────

    private fun scoped(propertyId: UUID, assetId: UUID?, what: String): String =
        if (assetId != null) "properties/$propertyId/assets/$assetId/$what"
        else "properties/$propertyId/$what"

    // Calls use the fast client unless one is passed; only parseWork passes slow.
    private suspend fun request(
        method: String,
        path: String,
        body: RequestBody? = null,
        client: OkHttpClient = this.fast,
    ): ByteArray {
        // Base URL is read on every call, so a settings change applies to the next request.
        // Trailing slashes are trimmed so "host/" and "host" both give "host/v1/works".
        val url = "${DppSettings.baseUrl.trimEnd('/')}/v1/$path"
        // Content-Type is left out of the auth headers because a request body already carries its
        // media type, and GET and DELETE send no body.
        val req = Request.Builder()
            .url(url)
            .method(method, body)
            .also { b -> DppSettings.authHeaders(includeContentType = false).forEach { (k, v) -> b.header(k, v) } }
            .build()
        // Only IOException is reported through fail, and it is reported before the throw. Any
        // other exception reaches the caller without fail. A network failure leaves the
        // ApiException status null.
        return try {
            client.suspendExecute(req)
        } catch (e: IOException) {
            val err = ApiError(
                e.message ?: "Network error. Check the Base URL and your connection.",
                kind = ApiError.Kind.NETWORK,
                debugDetail = e::class.simpleName,
            )
            fail(err)
            throw ApiException(err.message)
        }
    }

    // A decode failure is not reported through fail.
    private fun <T> decode(bytes: ByteArray, serializer: kotlinx.serialization.KSerializer<T>): T =
        apiJson.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
}
