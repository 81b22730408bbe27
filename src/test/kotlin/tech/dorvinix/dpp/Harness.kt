/*
 * Sets up Compose UI tests under Robolectric: one stub server shared JVM-wide, and AppRule
 * extensions that find, tap, type into and navigate screens by their visible text. Stand.server
 * has to run before the app makes a request, so the app has a backend. signIn drives the login
 * screen and reads the mailed code straight from the server, and signInWithProperty builds on it.
 * Each action first waits for its target text and ends with waitForIdle, so the next step sees a
 * settled tree. seed locks the server's store, so it can read or change an account's single
 * property from the test thread.
 */
package tech.dorvinix.dpp

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import tech.dorvinix.dpp.stub.Prop
import tech.dorvinix.dpp.stub.StubServer

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The stand-in server on the app's base URL, shared by the tests of one run. */
object Stand {
    // Each sandbox's copy of Stand sees only its own value here; the stop hook in the system
    // properties is what reaches across sandboxes.
    private var running: StubServer? = null
    // Numbers each email() within this class loader; the nanoTime part keeps addresses apart
    // across sandboxes whose counters each start at zero.
    private val accounts = AtomicInteger()

    fun server(minVersion: Long = 0): StubServer {
        // The running server is reused only when its minVersion matches. For example, server()
        // then server(5) stops the first server and starts a new one on the same port.
        running?.takeIf { it.minVersion == minVersion }?.let { return it }
        // The server running now goes first, whether this copy of Stand started it or another Robolectric sandbox's
        // copy did (a test under native graphics has its own).
        (System.getProperties()["dpp.stub.stop"] as? Runnable)?.run()
        // The port comes from the system property "dpp.stub.port" and falls back to 8480 when it
        // is absent or not a number.
        val port = System.getProperty("dpp.stub.port")?.toIntOrNull() ?: 8480
        return StubServer(port, minVersion).start().also {
            running = it
            // The hook lives in the system properties, which every class loader in the JVM shares,
            // so the next Stand copy can stop this server. It also clears running, so this copy
            // never hands out a stopped server.
            System.getProperties()["dpp.stub.stop"] = Runnable { it.stop(); running = null }
        }
    }

    /** A fresh account's address, so each test starts with no data of its own. */
    fun email(): String = "tester${accounts.incrementAndGet()}.${System.nanoTime() % 100000}@mail.ru"
}

/**
 * Waits up to the given seconds for a node whose text contains text, then returns the first match.
 * On timeout it fails and prints the semantics tree to depth 100, so the failure shows what was on
 * screen.
 */
fun AppRule.waitFor(text: String, seconds: Long = 15): SemanticsNodeInteraction {
    try {
        waitUntil(seconds * 1000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no «$text» on screen:\n" + onAllNodes(isRoot()).printToString(maxDepth = 100), e)
    }
    return onAllNodes(hasText(text, substring = true))[0]
}

/** Brings the node into view where it sits in a scrolling container. */
fun SemanticsNodeInteraction.shown(): SemanticsNodeInteraction =
    try { performScrollTo() } catch (_: AssertionError) { this }

/** Clicks the control whose whole text is [text] (or the text itself where its parent takes the click). */
fun AppRule.tap(text: String) {
    // Unlike waitFor, this matches the whole text, not a substring.
    try {
        waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no «$text» to tap:\n" + onAllNodes(isRoot()).printToString(maxDepth = 100), e)
    }
    // Prefers a node that has both the text and a click action. When the text sits in a child of
    // the clickable parent, it falls back to the first text node, and that click reaches the
    // parent.
    val clickable = onAllNodes(hasClickAction() and hasText(text))
    val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else onAllNodes(hasText(text))[0]
    node.shown().performClick()
    waitForIdle()
}

/** Clicks the control [text] of the open dialog, then waits until the dialog has closed. */
fun AppRule.tapInDialog(text: String) {
    // Only clickable nodes inside a dialog match, so a same-named control on the screen behind is
    // never hit. Waiting until no dialog remains means the next step sees the underlying screen.
    onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
    waitUntil(15_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
}

/** Presses the system Back. */
fun AppRule.back() {
    // Runs the activity's back dispatcher on the UI thread, so Compose back handlers run as they
    // would for a real Back press.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Types into the text field labelled [label]. */
fun AppRule.type(label: String, value: String) {
    waitFor(label)
    // Matches the field by its label as a substring; onNode fails unless exactly one field
    // matches. Clearing first means a prefilled value is replaced, not appended to.
    onNode(hasSetTextAction() and hasText(label, substring = true)).shown().apply { performTextClearance() }
        .performTextInput(value)
    waitForIdle()
}

/** Signs in through the login screen with the code the server mailed. */
fun AppRule.signIn(server: StubServer, email: String = Stand.email()): String {
    // The code is read only after the attempts counter appears, which shows the request was
    // answered; the !! fails the test if the server holds no code for the address.
    type("Почта", email)
    tap("Получить код")
    waitFor("Попыток осталось")
    type("Код", server.lastCode(email)!!)
    tap("Войти")
    waitFor("Мои объекты")
    return email
}

/** Signs in and creates a property through the form; lands on its home screen. */
fun AppRule.signInWithProperty(server: StubServer, title: String = "Квартира"): String {
    // "Завести объект" is tapped twice: the first tap opens the form, the second submits it.
    // "Главная" marks arrival on the new property's home.
    val email = signIn(server)
    tap("Завести объект")
    tap("Не выбрано")
    tap("Квартира")
    type("Название", title)
    tap("Завести объект")
    waitFor("Главная")
    return email
}

/** A small blank picture encoded as [format] ("jpg", "png"), readable by BitmapFactory. */
fun picture(format: String): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

/** Reads or changes the account's only property in the stand-in server's store (data a job starts from). */
fun <T> StubServer.seed(email: String, change: Prop.() -> T): T =
    synchronized(store) { store.account(email).properties.values.single().change() }
