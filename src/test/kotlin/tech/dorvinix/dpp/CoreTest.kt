/*
 * Checks the app's core under Robolectric: where it starts with and without a session, that a
 * saved session outlives its store object, how failures from the server reach the screen stack,
 * and what a failure shows. The tests build AppViewModel directly and step its screen flow by
 * idling the main looper in awaitScreen. The fatal test queues three server replies that are used
 * in call order, so its calls must stay in that order. expectFailure runs a suspending call and
 * hands back the failure it expects, or fails the test.
 */
package tech.dorvinix.dpp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ClientHeaders
import tech.dorvinix.dpp.api.DppApi
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.model.Session
import tech.dorvinix.dpp.session.SessionStore

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The test application; its graph holds the session store and client used by most tests.
     */
    private val app = ApplicationProvider.getApplicationContext<DppApplication>()

    /** The app's view model, built as MainActivity builds it. */
    private fun appViewModel(graph: AppGraph) =
        AppViewModel(graph.session, graph.fatal.events, graph.client::logout, graph.client::logoutAll)

    private fun awaitScreen(model: AppViewModel, wanted: (AppScreen) -> Boolean): AppScreen {
        // Waits up to 5 s, idling the main looper every 10 ms so the model's main-thread work
        // runs.
        val until = System.currentTimeMillis() + 5_000
        while (!wanted(model.screen.value) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The last screen is returned even if it never matched, so the caller's assert shows what
        // was reached.
        return model.screen.value
    }

    @Test
    fun startGoesToLoginWithoutASessionAndToPropertiesWithOne() {
        val graph = app.graph
        // No session saved: the first screen after Starting is Login.
        assertEquals(AppScreen.Login, awaitScreen(appViewModel(graph)) { it != AppScreen.Starting })
        runBlocking { graph.session.save(Session("t1", OffsetDateTime.now().plusDays(1))) }
        // A fresh model built after a session is saved starts on Properties.
        assertEquals(AppScreen.Properties, awaitScreen(appViewModel(graph)) { it != AppScreen.Starting })
    }

    @Test
    fun sessionStoreSurvivesANewInstance() {
        val first = CoroutineScope(Dispatchers.IO + SupervisorJob())
        runBlocking { SessionStore.create(app, first).save(Session("kept", OffsetDateTime.now())) }
        first.cancel()
        Thread.sleep(100)
        val second = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val again = SessionStore.create(app, second)
        // A new store knows no token until load() has read it back.
        assertNull(again.token())
        assertEquals("kept", runBlocking { again.load() })
        assertEquals("kept", again.token())
        runBlocking { again.clear() }
        // After clear() nothing is left to load.
        assertNull(runBlocking { again.load() })
        second.cancel()
    }

    @Test
    fun fatalFailuresAreReportedAndUnwindTheApp() {
        MockWebServer().use { server ->
            val envelope = { status: Int, code: String ->
                MockResponse.Builder().code(status)
                    .body("""{"type":"x","title":"t","status":$status,"code":"$code","download_url":"https://d/app.apk"}""")
                    .build()
            }
            // Replies are used in call order: me gets 401, me again gets 422, properties gets 426.
            server.enqueue(envelope(401, "unauthorized"))
            server.enqueue(envelope(422, "invalid"))
            server.enqueue(envelope(426, "upgrade_required"))
            server.start()
            val graph = app.graph
            runBlocking { graph.session.save(Session("t2", OffsetDateTime.now().plusDays(1))) }
            val fatal = FatalFailures()
            val headers = ClientHeaders("1", "s", graph.session::token)
            // The client is wrapped so its fatal failures are reported to the same FatalFailures
            // the model listens to.
            val client = GuardedClient(ApiClient(DppApi(server.url("/"), OkHttpClient(), headers)), fatal)
            val model = AppViewModel(graph.session, fatal.events)
            awaitScreen(model) { it == AppScreen.Properties }
            // Opened so the test can see the whole stack replaced on expiry.
            model.open(AppScreen.Home("p"))

            expectFailure<ApiFailure.SessionExpired> { client.me() }
            // An expired session leaves Login as the only screen and clears the stored token.
            assertEquals(listOf(AppScreen.Login), awaitScreen(model) { it == AppScreen.Login }.let { model.screens.value })
            assertNull(graph.session.token())
            // The first request carried the saved token.
            assertEquals("Bearer t2", server.takeRequest().headers["Authorization"])

            // An ordinary failure is not fatal: the stack stays.
            model.open(AppScreen.Properties)
            val invalid = expectFailure<ApiFailure> { client.me() }
            // A 422 arrives as an ordinary failure with the Invalid code and does not change the
            // stack.
            assertEquals(ErrorCode.Invalid, invalid.code)

            expectFailure<ApiFailure.UpgradeRequired> { client.properties() }
            val upgrade = awaitScreen(model) { it is AppScreen.Upgrade }
            // A 426 opens the upgrade screen with the download address from the reply.
            assertEquals(AppScreen.Upgrade("https://d/app.apk"), upgrade)
            model.open(AppScreen.Properties)
            assertTrue("navigation is ignored while the upgrade gate shows", model.screen.value is AppScreen.Upgrade)
        }
    }

    @Test
    fun shownTextPrefersTheServersDetail() {
        // With a detail, the server's text is shown as it came.
        assertEquals("Место не пустое", ApiFailure(ErrorCode.NotEmpty, 409, "t", detail = "Место не пустое").shownText())
        // Without one, the text depends on the error code.
        assertEquals("Такой записи уже нет.", ApiFailure(ErrorCode.NotFound, 404, "t").shownText())
        assertEquals("Сервер не справился.", ApiFailure(ErrorCode.Unknown, 503, "t").shownText())
        // Offline failures can be retried; an Invalid one cannot.
        assertTrue(ApiFailure.Offline(java.io.IOException("x")).retryable())
        assertTrue(!ApiFailure(ErrorCode.Invalid, 422, "t").retryable())
    }

    private inline fun <reified T : ApiFailure> expectFailure(noinline call: suspend () -> Unit): T {
        try {
            runBlocking { call() }
        } catch (e: ApiFailure) {
            // A failure of another type is thrown on, so the test fails with it.
            if (e is T) return e
            throw e
        }
        // Reached only when the call ended without a failure.
        fail("expected ${T::class.simpleName}")
        // Kotlin does not know fail never returns, so this throw gives the function an ending of
        // type Nothing.
        throw AssertionError()
    }
}
