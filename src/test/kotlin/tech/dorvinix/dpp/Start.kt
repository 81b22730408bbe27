/*
 * Starts the app under Robolectric, waits until any window shows text, prints all the text in the
 * main window, and saves a picture of it. The semantics tree provides both the text and the
 * Android view that gets drawn into the bitmap.
 */
package tech.dorvinix.dpp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's host: Robolectric stands in for the device. Starts the stand-in server, launches
 * DppApplication and MainActivity against it, prints what the first screen shows and saves a
 * screenshot to target/start.png. Run with build-tools/start.sh (surefire skips it otherwise).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The server is started here, after the rule has launched the activity.
        Stand.server()
        // Any root counts, since popups and dialogs each have a root of their own; up to 15 s is
        // allowed.
        app.waitUntil(15_000) { app.onAllNodes(isRoot()).fetchSemanticsNodes().any { texts(it).isNotEmpty() } }
        val root = app.onRoot().fetchSemanticsNode()
        println("The first screen shows:")
        texts(root).forEach { println("  $it") }
        // The semantics root's owner is cast to ViewRootForTest to reach the Android view behind
        // the composition.
        val view = (root.root as ViewRootForTest).view
        // Drawing the view into an ARGB bitmap gives real pixels only because the class runs in
        // NATIVE graphics mode.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // A relative path, resolved against the directory the JVM runs in.
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth first: a node's own text comes first, then its children's text in order.
     */
    private fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
