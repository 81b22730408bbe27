/*
 * Shows one place according to the view model's load state: a progress message while loading, an
 * error banner with retry on failure, and the place's content once ready. PlaceScreen collects the
 * state with lifecycle awareness and passes a ready Place to Content, which builds a scrolling
 * column of breadcrumb links, an equipment list and a list of child places. Taps leave the screen
 * through onPlace and onAsset, which receive ids converted to strings.
 */
package tech.dorvinix.dpp.places

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.Place
import tech.dorvinix.dpp.asset.kindAndPlace
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.Progress

/** Локация: крошки, «Оборудование» (строки ассетов) и «Внутри» (дочерние локации). */
@Composable
fun PlaceScreen(viewModel: PlaceViewModel, images: ImageCache<android.graphics.Bitmap>,
    back: tech.dorvinix.dpp.ui.kit.BackLink,
    nav: tech.dorvinix.dpp.ui.kit.NavBar,
    onPlace: (String) -> Unit, onAsset: (String) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The header title comes only from a ready value; while loading or failed, or with a null
    // location, orEmpty turns it into an empty string.
    KitScreen(Header(back, "Место", (state as? Load.Ready)?.value?.location?.title.orEmpty()), nav = nav) {
        // state is a delegated property and cannot be smart-cast, so it is bound to load first to
        // reach title and value.
        when (val load = state) {
            Load.Loading -> Progress("Загружаю место…")
            is Load.Failed -> ErrorBanner(load.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> Content(load.value, images, onPlace, onAsset)
        }
    }
}

@Composable
private fun Content(place: Place, images: ImageCache<android.graphics.Bitmap>, onPlace: (String) -> Unit, onAsset: (String) -> Unit) {
    // The column keeps its own remembered scroll state and puts s3 spacing between every item.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        // A place with an empty trail gets no breadcrumb row at all.
        if (place.trail.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
                place.trail.forEach { ref ->
                    LinkButton(ref.title, onClick = { onPlace(ref.id.toString()) })
                }
            }
        }
        Section("Оборудование")
        // The equipment heading is always shown, so an empty asset list gets this placeholder text
        // instead, and the loop below draws nothing.
        if (place.assets.isEmpty()) {
            Text("Здесь пока ничего не записано.", style = MaterialTheme.typography.bodyLarge)
        }
        place.assets.forEach { a ->
            ListCard(a.title, onClick = { onAsset(a.id.toString()) },
                meta = listOf(MetaPart(kindAndPlace(a.kindTitle, a.place))),
                thumb = { Thumb(url = a.thumbUrl, images = images, modifier = Modifier.fillMaxSize()) })
        }
        // Unlike equipment, the children heading is hidden when there are no children.
        if (place.children.isNotEmpty()) {
            Section("Внутри")
            place.children.forEach { child ->
                ListCard(child.title, onClick = { onPlace(child.id.toString()) })
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, color = Dpp.colors.textPrimary)
}
