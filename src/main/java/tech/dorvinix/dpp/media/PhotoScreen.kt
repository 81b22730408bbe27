/*
 * Shows one photo from the view model's load state: a progress label while loading, an error
 * banner with retry on failure, or the photo with its title, a pending note and step buttons. When
 * the record is ready, a second load fetches its full bitmap from the image cache and passes it to
 * Zoomable. Zoomable keeps scale and offset for that bitmap; double tap and pinch gestures update
 * them, and a graphics layer draws them. panLimit bounds the offset so a zoomed photo never pans
 * far enough to show blank space.
 */
package tech.dorvinix.dpp.media

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.MediaState
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress

/**
 * A double tap switches between the fitted size (1) and this scale.
 */
private const val DOUBLE_TAP_ZOOM = 2.5f
/**
 * Upper bound for pinch zoom; the lower bound is 1, so the photo never shrinks below its fitted
 * size.
 */
private const val MAX_ZOOM = 5f

/**
 * A photo with pinch zoom, panning, double tap and previous/next buttons for stepping through
 * the photos that surround the opened one.
 */
@Composable
fun PhotoScreen(viewModel: PhotoViewModel, photos: ImageCache<Bitmap>, back: BackLink?, nav: NavBar?) {
    val state by viewModel.photo.collectAsStateWithLifecycle()
    // Only a Ready state carries an item, so loading, failure or a null item all fall back to the
    // fixed label.
    val title = (state as? Load.Ready)?.value?.item?.title ?: "Фотография"
    KitScreen(header = Header(back = back, title = title), nav = nav) {
        when (val load = state) {
            Load.Loading -> Progress("Загружаю фотографию…")
            is Load.Failed -> ErrorBanner(load.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> {
                val photo = load.value
                // The fetch runs again whenever photo.original or the cache changes; a null from
                // the cache becomes Failed.
                val bitmap by
                    produceState<Load<ImageBitmap>>(Load.Loading, photo.original, photos) {
                        value =
                            photos.get(photo.original)?.let { Load.Ready(it.asImageBitmap()) }
                                ?: Load.Failed("Фотография не открылась. Повторите позже.")
                    }
                when (val b = bitmap) {
                    Load.Loading -> Progress("Загружаю фотографию…")
                    is Load.Failed -> Text(b.title, style = MaterialTheme.typography.bodyMedium)
                    is Load.Ready ->
                        Zoomable(b.value, Modifier.fillMaxWidth().weight(1f, fill = false))
                }
                // The note appears only for a Pending status; a null item shows nothing.
                if (photo.item?.status == MediaState.Pending) {
                    Text("Обрабатываю фото", color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DppSpace.s4),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A step button is shown only when the neighbouring photo exists.
                    photo.older?.let { older -> LinkButton("← Раньше", onClick = { viewModel.step(older) }) }
                    // The weighted spacer keeps the newer button at the right edge, even when
                    // there is no older button.
                    Spacer(Modifier.weight(1f))
                    photo.newer?.let { newer -> LinkButton("Позже →", onClick = { viewModel.step(newer) }) }
                }
            }
        }
    }
}

@Composable
private fun Zoomable(bitmap: ImageBitmap, modifier: Modifier) {
    // Keying on the bitmap resets zoom and pan whenever a different photo is shown.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    val imageSize = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
    Image(
        bitmap = bitmap,
        contentDescription = "Фотография из памяти дома",
        contentScale = ContentScale.Fit,
        modifier =
            modifier
                .clipToBounds()
                .pointerInput(bitmap) {
                    // From any zoom above 1 a double tap returns to fit, and from 1 it jumps to
                    // 2.5; either way the photo is recentred. Taps and transforms use separate
                    // pointerInput blocks, so each gesture is detected on its own.
                    detectTapGestures(
                        onDoubleTap = {
                            scale = if (scale > 1f) 1f else DOUBLE_TAP_ZOOM
                            offset = Offset.Zero
                        }
                    )
                }
                .pointerInput(bitmap) {
                    // The scale is clamped first, and the limit is then worked out from the new
                    // scale. Zooming back out shrinks the allowed pan, and at scale 1 the limit is
                    // zero, so the photo snaps back to the centre.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, MAX_ZOOM)
                        val limit = panLimit(size.toSize(), imageSize, scale)
                        val moved = offset + pan
                        offset = Offset(
                            x = moved.x.coerceIn(-limit.x, limit.x),
                            y = moved.y.coerceIn(-limit.y, limit.y),
                        )
                    }
                }
                .graphicsLayer {
                    // The layer scales around its centre by default, so an offset measured from
                    // the centre matches the half-overflow that panLimit returns.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
    )
}

/** How far a zoomed photo may be panned before an edge of it would expose the blank backdrop. */
fun panLimit(box: Size, picture: Size, scale: Float): Offset {
    // A zero-sized picture allows no pan and avoids dividing by zero.
    if (picture.width <= 0f || picture.height <= 0f) return Offset.Zero
    // fit is the ContentScale.Fit factor. For a 1000×800 box and a 2000×1000 picture, fit =
    // min(0.5, 0.8) = 0.5. At scale 2 the limit is x = (2000 − 1000) / 2 = 500 and y = (1000 −
    // 800) / 2 = 100.
    val fit = minOf(box.width / picture.width, box.height / picture.height)
    return Offset(
        x = ((picture.width * fit * scale - box.width) / 2f).coerceAtLeast(0f),
        y = ((picture.height * fit * scale - box.height) / 2f).coerceAtLeast(0f),
    )
}
