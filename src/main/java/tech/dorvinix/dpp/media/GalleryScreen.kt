/*
 * Shows the photo gallery by collecting the view model's gallery load state and drawing one of
 * three views: a progress indicator, an error banner whose retry goes back to the view model, or
 * the photos. The photos appear as a grid of tiles, each with a cached thumbnail and a caption.
 * Tapping a tile passes that item's id to onOpen. When the server's total is larger than the
 * number of items received, a footer note gives both counts.
 */
package tech.dorvinix.dpp.media

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.MediaState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress

/**
 * The photo gallery: a grid of the loaded photographs, with a note when the
 * server holds more than were sent.
 */
@Composable
fun GalleryScreen(
    viewModel: GalleryViewModel,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onOpen: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen recomposes from the latest value only while it is visible.
    val gallery by viewModel.gallery.collectAsStateWithLifecycle()

    KitScreen(
        header = Header(back = back, title = "Фотографии"),
        nav = nav,
    ) {
        // Binding the state to load lets the Failed and Ready branches reach title and value
        // through smart casts.
        when (val load = gallery) {
            Load.Loading -> Progress(text = "Загружаю фотографии…")
            is Load.Failed -> ErrorBanner(
                text = load.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                val items = load.value.items
                // An empty list shows a hint instead of a grid, but the footer check below still
                // runs.
                if (items.isEmpty()) {
                    Text(
                        text = "Фотографий пока нет. Снимите щиток, счётчик или паспортную табличку — " +
                            "остальное приложение разберёт само.",
                        color = Dpp.colors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    // Adaptive columns fit as many tiles per row as the width allows, each at
                    // least thumbTile wide. weight(1f, fill = false) lets the grid use the
                    // column's leftover height without stretching to fill it, which keeps the
                    // footer note visible beneath it.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = DppSize.thumbTile),
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
                        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // The item's id is the stable key, so a thumbnail keeps its
                        // place in the grid when the list changes.
                        items(items, key = { it.id }) {
                            Tile(item = it, images = images, onOpen = { onOpen(it.id) })
                        }
                    }
                }
                // For example, with 40 items and a total of 120 the note reads 40 of 120. With a
                // total of 40 no note appears.
                if (load.value.total > items.size) {
                    Text(
                        text = "Показаны последние ${items.size} из ${load.value.total}. " +
                            "Более ранние снимки никуда не делись: прочитанное с них лежит в памяти дома.",
                        color = Dpp.colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** One thumbnail with its title, or a processing note while it is pending. */
@Composable
private fun Tile(item: Wire.GalleryItem, images: ImageCache<Bitmap>, onOpen: () -> Unit) {
    // The whole column is one tap target with the Button role, so the thumbnail and caption act
    // together as a single button.
    Column(
        modifier = Modifier.clickable(role = Role.Button, onClick = onOpen),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Thumb(url = item.thumbUrl, images = images, size = DppSize.thumbTile)
        // A Pending item shows a processing label in place of its title, and every other status
        // shows the title.
        Text(
            text = if (item.status == MediaState.Pending) "Обрабатываю" else item.title,
            color = Dpp.colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}
