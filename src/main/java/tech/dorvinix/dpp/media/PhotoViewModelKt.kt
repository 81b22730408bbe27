@file:JvmName("PhotoViewModelKt")

package tech.dorvinix.dpp.media

import tech.dorvinix.dpp.api.Wire

fun photoView(items: List<Wire.GalleryItem>, id: String): PhotoView {
    val index = items.indexOfFirst { it.id == id }
    // An id not in the list, which includes every id when the list is empty, gives no item and no
    // neighbours.
    if (index < 0) return PhotoView(id, null, null, null)
    // Items run newest first: the one before is newer, the one after older.
    return PhotoView(
        id = id,
        item = items[index],
        newer = items.getOrNull(index - 1)?.id,
        older = items.getOrNull(index + 1)?.id,
    )
}

/** Server path of the original file for a media id. */
fun originalPath(mediaId: String) = "/api/v1/media/$mediaId/original"
