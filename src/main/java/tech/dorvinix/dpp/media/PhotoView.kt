package tech.dorvinix.dpp.media

import tech.dorvinix.dpp.api.Wire

/** The one photo on screen plus the ids to step either way. */
data class PhotoView(
    val id: String,
    val item: Wire.GalleryItem?,
    val newer: String?,
    val older: String?,
) {
    /**
     * Built from id alone, so it is set even when item is null.
     */
    val original: String get() = originalPath(id)
}
