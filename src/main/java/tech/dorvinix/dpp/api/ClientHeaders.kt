package tech.dorvinix.dpp.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every request with the client-scoped headers:
 *
 *  - `X-Client-Version` — the client version.
 *  - `X-Client-Session` — the client session id.
 *  - `Accept: application/json`.
 *
 * Also attaches `Authorization: Bearer <token>` when a request does NOT already
 * carry one and a token is available, so per-call bearer overrides win.
 */
class ClientHeaders(
    private val version: String,
    private val sessionId: String,
    private val token: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value, so caller-set version, session and Accept headers
        // are overwritten.
        val request = chain.request().newBuilder().apply {
            header("X-Client-Version", version)
            header("X-Client-Session", sessionId)
            header("Accept", "application/json")
            // Checks the incoming request, so an explicit Authorization always wins; a null token
            // sends the request without one.
            if (chain.request().header("Authorization") == null) {
                // token() is read per request, so a refreshed token applies to the next call.
                token()?.let { header("Authorization", "Bearer $it") }
            }
        }.build()
        return chain.proceed(request)
    }
}
