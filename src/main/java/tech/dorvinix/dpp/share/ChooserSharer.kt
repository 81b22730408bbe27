/*
 * Hands text to whichever app the user picks from the system chooser; the chooser is given a null
 * title, so the system's default title shows.
 */
package tech.dorvinix.dpp.share

import android.app.Activity
import android.content.Context
import android.content.Intent

/** [Sharer] through the system share sheet: a plain-text ACTION_SEND wrapped in a chooser. */
class ChooserSharer(private val context: Context) : Sharer {
    override fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, null)
        // Started from a non-activity context (the application), the chooser needs a task of its own.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
