/*
 * Fetches and validates an app release manifest. The constructor copies the given client, removes
 * its interceptors and sets short timeouts. latest sends a GET and decodes the body as AppRelease.
 * It turns bad JSON or an invalid manifest into an ApiFailure with code Internal.
 */
package tech.dorvinix.dpp.api

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загрузка манифеста обновления через копию клиента без перехватчиков и с короткими таймаутами.
 */
class UpdateFeed(client: OkHttpClient) {

    /**
     * Clearing the builder's lists leaves the passed-in client's interceptors untouched.
     */
    private val client: OkHttpClient = client.newBuilder().apply {
        interceptors().clear()
        networkInterceptors().clear()
    }
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Любой сбой — исключение. */
    suspend fun latest(url: String): AppRelease {
        val request = Request.Builder().url(url).get().build()
        val body = client.send(request)
        // Serialization errors extend IllegalArgumentException, so malformed JSON is reported here
        // with status 200.
        val release = try {
            apiJson.decodeFromString(AppRelease.serializer(), body.decodeToString())
        } catch (e: IllegalArgumentException) {
            throw ApiFailure(
                code = ErrorCode.Internal,
                status = 200,
                title = "",
                cause = e
            )
        }
        // Принимаем только манифест с версией и https-ссылкой на скачивание.
        val https = release.downloadUrl.toHttpUrlOrNull()?.isHttps ?: false
        // A link that toHttpUrlOrNull cannot parse, an http link, versionCode 0 or a blank name
        // rejects the manifest.
        if (release.versionCode <= 0L || release.versionName.isBlank() || !https) {
            throw ApiFailure(
                code = ErrorCode.Internal,
                status = 200,
                title = "",
                cause = IllegalArgumentException("манифест: $release")
            )
        }
        return release
    }
}
