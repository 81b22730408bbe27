/*
 * Fetches an image by URL through the client, decodes it on the default dispatcher and stores the
 * result in an LRU cache. The cache is bounded by the caller's size measure, with a default limit
 * of an eighth of the maximum heap. A failed download or decode returns null and caches nothing,
 * so a later call tries again.
 */
package tech.dorvinix.dpp.ui

import androidx.collection.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure

class ImageCache<T : Any>(
    private val client: DppClient,
    private val decode: (ByteArray) -> T?,
    sizeOf: (T) -> Int,
    maxBytes: Int = (Runtime.getRuntime().maxMemory() / 8).toInt(),
) {
    private val cache = object : LruCache<String, T>(maxBytes) {
        override fun sizeOf(key: String, value: T): Int = sizeOf(value)
    }

    suspend fun get(url: String): T? {
        cache.get(url)?.let { return it }
        val bytes = try {
            client.bytes(url)
        } catch (e: ApiFailure) {
            return null
        }
        val bitmap = withContext(Dispatchers.Default) { decode(bytes) } ?: return null
        cache.put(url, bitmap)
        return bitmap
    }
}
