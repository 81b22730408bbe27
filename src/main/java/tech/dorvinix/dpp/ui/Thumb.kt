/*
 * Loads a bitmap for the url from the cache inside produceState and draws it inside a fixed-size,
 * rounded, tinted box. The box keeps its size and background whether or not an image is present,
 * so layout does not shift while loading.
 */
package tech.dorvinix.dpp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppRadius
import tech.dorvinix.dpp.ui.kit.DppSize

/** Asynchronous fixed-size thumbnail from [ImageCache]. */
@Composable
fun Thumb(
    url: String?,
    images: ImageCache<Bitmap>,
    modifier: Modifier = Modifier,
    size: Dp = DppSize.thumb,
    description: String? = null,
) {
    // The producer restarts when url or images change; the previous bitmap stays shown until the
    // new load assigns a value.
    val bitmap by produceState<ImageBitmap?>(null, url, images) {
        // A null url or a null cache result leaves the value null, so only the empty box is drawn.
        value = url?.let { images.get(it)?.asImageBitmap() }
    }
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(DppRadius.sm))
            .background(Dpp.colors.bgSubtle)
    ) {
        bitmap?.let {
            // Crop fills the box while keeping aspect ratio, trimming whatever overflows.
            Image(it, description, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
    }
}
