/*
 * Resolves each URI through the resolver and labels it by position, so three URIs get "Фото 1",
 * "Фото 2" and "Фото 3" in order.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri

internal class CaptureScreenMultiplePicked(private val uris: List<Uri>, private val resolver: ContentResolver?) {

    /**
     * An empty URI list returns an empty list without touching the resolver.
     */
    suspend operator fun invoke() = uris.mapIndexed { i, uri -> resolver!!.picked(uri, "Фото ${i + 1}") }
}
