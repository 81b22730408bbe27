package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri

private class CaptureScreenSinglePicked(private val resolver: ContentResolver?, private val uri: Uri) {

    /**
     * This throws if resolver is null, and the single name carries no number.
     */
    suspend operator fun invoke() = picked(resolver!!, uri, "Фото")
}
