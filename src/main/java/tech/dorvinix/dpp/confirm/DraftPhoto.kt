/*
 * Shows the thumbnail of a draft's photo, with the loading logic separate from the drawing.
 * DraftPhoto restarts a producer whenever the url, the cache or a retry counter changes, turns the
 * cache's result into a Load value and hands it to DraftPhotoContent. DraftPhotoContent draws a
 * caption, a failure caption with a retry link, or the cropped image, all inside the same rounded
 * box. The retry callback only increments the counter, which restarts the producer.
 */
package tech.dorvinix.dpp.confirm

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.mutableIntStateOf
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppRadius
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * Caption shown when the cache returns null; the failed preview repeats this text as its own
 * literal.
 */
private const val PHOTO_FAILED = "Снимок не загрузился."

/**
 * The thumbnail of a draft's photo, loaded through [ImageCache]. While the
 * bitmap loads a caption is shown; if the cache returns nothing, a failure
 * caption with a Retry link is shown instead.
 */
@Composable
fun DraftPhoto(url: String, size: Dp, images: ImageCache<Bitmap>) {
    // Bumped by Retry so that produceState runs the load again.
    var attempt by remember(url) { mutableIntStateOf(0) }

    // Because attempt is remembered per url, a new url also resets the counter, so url and attempt
    // change together and the producer restarts once.
    val photo by produceState<Load<ImageBitmap>>(Load.Loading, url, images, attempt) {
        // On a retry this replaces the previous Failed value, so the loading caption shows while
        // the new load runs instead of the stale failure.
        value = Load.Loading
        val bitmap = images.get(url)
        // A null bitmap is the only failure case handled here; a non-null one is converted to an
        // ImageBitmap for Compose.
        value = if (bitmap != null) Load.Ready(bitmap.asImageBitmap()) else Load.Failed(PHOTO_FAILED)
    }

    DraftPhotoContent(state = photo, size = size) { attempt += 1 }
}

@Composable
fun DraftPhotoContent(
    state: Load<ImageBitmap>,
    size: Dp,
    onRetry: () -> Unit,
) {
    // Clipping before the background makes the fill follow the rounded corners, and the fixed size
    // keeps the box the same in every state.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(DppRadius.sm))
            .background(Dpp.colors.bgSubtle),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            Load.Loading -> Caption("Загружаю снимок…")

            is Load.Failed -> Column(Modifier.padding(DppSpace.s2), verticalArrangement = Arrangement.spacedBy(DppSpace.s2), horizontalAlignment = Alignment.CenterHorizontally) {
                Caption(state.title)
                LinkButton("Повторить", onRetry)
            }

            is Load.Ready ->
                // Center-cropped to fill the box.
                Image(
                    bitmap = state.value,
                    contentDescription = "Снимок черновика",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
        }
    }
}

/**
 * Shared text style for the loading and failure captions.
 */
@Composable
private fun Caption(text: String) {
    Text(
        text = text,
        color = Dpp.colors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

/**
 * Previews render the stateless content directly with a no-op retry, so no cache is needed.
 */
@KitPreviews
@Composable
private fun DraftPhotoLoadingPreview() {
    DppTheme { DraftPhotoContent(Load.Loading, DppSize.thumbLg) {} }
}

@KitPreviews
@Composable
private fun DraftPhotoFailedPreview() {
    DppTheme {
        DraftPhotoContent(Load.Failed("Снимок не загрузился."), DppSize.thumbLg) {}
    }
}
