/*
 * Resolves one URI through the resolver with the fixed label "Фото", so the resolver must be
 * non-null.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri

internal class CaptureScreenSinglePicked(private val resolver: ContentResolver?, private val uri: Uri) {

    suspend operator fun invoke() = resolver!!.picked(uri, "Фото")
}
