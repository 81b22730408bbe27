/*
 * Shows one photo of a property's gallery with the ids of its neighbours. The gallery is fetched
 * once, and stepping then moves between items without further requests. current survives a retry,
 * so a reload reopens the latest id passed to step.
 */
package tech.dorvinix.dpp.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.shownText

/** Loads the whole gallery and steps locally between its items. */
class PhotoViewModel(
    private val client: DppClient,
    private val propertyId: String,
    mediaId: String,
) : ViewModel() {
    private val shown = MutableStateFlow<Load<PhotoView>>(Load.Loading)
    val photo: StateFlow<Load<PhotoView>> = shown.asStateFlow()

    private var items: List<Wire.GalleryItem> = emptyList()
    private var current: String = mediaId

    init {
        load()
    }

    fun retry() {
        if (shown.value is Load.Failed) load()
    }

    /**
     * Uses the list from the last successful load. Before one succeeds, items is empty and the
     * view gets a null item and no neighbours.
     */
    fun step(id: String) {
        current = id
        shown.value = Load.Ready(
            photoView(items, id),
        )
    }

    private fun load() {
        shown.value = Load.Loading
        viewModelScope.launch {
            shown.value = try {
                items = client.gallery(propertyId).items
                Load.Ready(photoView(items, current))
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
        }
    }
}

/**
 * Example: for ids a, b, c and id b, index is 1, so newer is a and older is c. For a,
 * getOrNull(-1) gives a null newer. An id not in the list keeps only the id.
 */
fun photoView(items: List<Wire.GalleryItem>, id: String): PhotoView {
    val index = items.indexOfFirst { it.id == id }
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
