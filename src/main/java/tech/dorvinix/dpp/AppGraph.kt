/*
 * Builds the app's long-lived services once from the manifest's application meta-data and the
 * installed package's version. One OkHttp client is shared by the API and the update feed. Every
 * API request's headers carry the version code, an id made fresh for each graph, and whatever
 * token SessionStore holds in memory at that moment.
 */
package tech.dorvinix.dpp

import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

import tech.dorvinix.dpp.api.ClientHeaders
import tech.dorvinix.dpp.api.DppApi
import tech.dorvinix.dpp.api.UpdateFeed
import tech.dorvinix.dpp.session.SessionStore
import tech.dorvinix.dpp.update.UpdateChecker

/**
 * The process's object graph, created once by [DppApplication]. The server's base URL and the
 * update feed's URL are settings: `<meta-data>` entries of the manifest's application.
 */
class AppGraph(context: Context) {
    private val app = context.applicationContext
    /**
     * Null when the manifest has no meta-data, hence the null-safe reads below; a missing update
     * feed URL becomes an empty string.
     */
    private val settings = app.packageManager
        .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0)

    val baseUrl: String = settings?.getString(BASE_URL) ?: "http://127.0.0.1:8480/"
    val versionName: String = installed.versionName.orEmpty()
    val versionCode: Long = installed.longVersionCode

    val session = SessionStore.create(app)
    val fatal = FatalFailures()
    private val http = OkHttpClient()
    private val headers = ClientHeaders(versionCode.toString(), UUID.randomUUID().toString(), session::token)
    /**
     * toHttpUrl throws on a malformed base URL, so a bad setting makes building the graph fail.
     */
    val client: DppClient = GuardedClient(ApiClient(DppApi(baseUrl.toHttpUrl(), http, headers)), fatal)
    val updates = UpdateChecker.create(app, settings?.getString(UPDATE_FEED_URL).orEmpty(), versionCode, UpdateFeed(http)::latest)

    /** Whether dictation is offered; set by refreshSpeech from the server's answer. */
    val speech = MutableStateFlow(false)

    private companion object {
        const val BASE_URL = "tech.dorvinix.dpp.BASE_URL"
        const val UPDATE_FEED_URL = "tech.dorvinix.dpp.UPDATE_FEED_URL"
    }
}
