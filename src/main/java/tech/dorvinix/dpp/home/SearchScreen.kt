/*
 * Shows a search screen whose query and load state come from SearchViewModel, with a text field
 * and, when speech is available, dictation controls. Each load state maps to one branch: nothing,
 * a spinner, an error banner with retry, or a ready result. A ready result becomes up to four
 * titled lazy-list sections built by results and group, or an empty-state view when every list is
 * empty. Taps are turned into AppScreen values and passed to onOpen, with asset ids going through
 * a shared asset callback.
 */
package tech.dorvinix.dpp.home

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.SearchCarrier
import tech.dorvinix.dpp.api.model.SearchEmpty
import tech.dorvinix.dpp.asset.kindAndPlace
import tech.dorvinix.dpp.asset.partialDateText
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.voice.LocalSpeech
import tech.dorvinix.dpp.voice.VoiceButton
import tech.dorvinix.dpp.voice.VoiceState
import tech.dorvinix.dpp.voice.VoiceViewModel

@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    voice: VoiceViewModel,
    propertyId: String,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onOpen: (AppScreen) -> Unit,
) {
    // Collection follows the lifecycle, so the flows are not collected while the screen is below
    // the started state.
    val load by viewModel.state.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    KitScreen(
        header = Header(back, title = "Поиск", lead = "Найдено по карточкам, местам, документам и истории"),
        nav = nav,
    ) {
        TextInput("Найти в памяти дома", query, viewModel::setQuery)
        // Typing only updates the query through setQuery, while the dictation row's button calls
        // submit.
        if (LocalSpeech.current) Dictation(voice, viewModel::submit)
        when (val result = load) {
            // A null load draws nothing under the input, so the field stands alone until a search
            // has a state.
            null -> Unit
            Load.Loading -> Progress("Ищем…")
            is Load.Failed -> ErrorBanner(
                result.title,
                "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> {
                val value = result.value
                // All four lists must be empty, so a result holding only places still reaches the
                // list branch.
                if (value.isEmpty()) {
                    NothingFound(
                        empty = value.empty,
                        onAsk = { onOpen(viewModel.askOf(it)) },
                        onConfirm = { onOpen(AppScreen.Confirm(propertyId)) },
                    )
                } else {
                    // The weight lets the list take the height left under the input inside the
                    // screen's column.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) { results(value, propertyId, images, { onOpen(AppScreen.Asset(propertyId, it)) }, onOpen) }
                }
            }
        }
    }
}

@Composable
private fun Dictation(voice: VoiceViewModel, onSubmit: () -> Unit) {
    val state by voice.state.collectAsStateWithLifecycle()
    Row(
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.Top,
    ) {
        VoiceButton(voice)
        SecondaryButton("Найти", onSubmit, wide = false)
    }
    // While recording, a fixed prompt replaces the voice message; otherwise the message shows, and
    // a null message shows no text.
    val detail = when {
        state.phase == VoiceState.Phase.Recording -> "Назовите слова для поиска"
        else -> state.message
    }
    detail?.let { Text(it, color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
}

private fun Wire.Search.isEmpty(): Boolean =
    assets.isEmpty() && documents.isEmpty() && works.isEmpty() && places.isEmpty()

private fun LazyListScope.results(
    found: Wire.Search,
    propertyId: String,
    images: ImageCache<Bitmap>,
    asset: (String) -> Unit,
    onOpen: (AppScreen) -> Unit,
) {
    // Groups appear in this fixed order. Documents and works open the property's whole list
    // screens, while assets and places open the tapped entry.
    group("Оборудование", found.assets) { row ->
        ListCard(
            title = row.title,
            onClick = { asset(row.id.toString()) },
            meta = listOf(MetaPart(kindAndPlace(row.kindTitle, row.place))),
            thumb = { Thumb(row.thumbUrl, images, Modifier.fillMaxSize()) },
        )
    }
    group("Документы", found.documents) { item ->
        ListCard(
            title = item.title,
            onClick = { onOpen(AppScreen.Documents(propertyId)) },
            meta = listOfNotNull(MetaPart(item.typeTitle), item.carrier?.carrier(asset)),
        )
    }
    group("История работ", found.works) { item ->
        ListCard(
            title = item.kindTitle,
            onClick = { onOpen(AppScreen.Works(propertyId)) },
            meta = listOfNotNull(
                MetaPart(partialDateText(item.performed)),
                item.contractor?.let { MetaPart("Исполнитель: $it") },
                item.carrier?.carrier(asset),
            ),
        )
    }
    group("Места", found.places) { place ->
        ListCard(place.title, { onOpen(AppScreen.Place(propertyId, place.id.toString())) })
    }
}

/**
 * The label is preferred over the title, and tapping the part opens the carrier's asset through
 * the same callback that asset rows use.
 */
private fun SearchCarrier.carrier(asset: (String) -> Unit) =
    MetaPart(label ?: title) { asset(id.toString()) }

private fun <T> LazyListScope.group(
    title: String,
    entries: List<T>,
    row: @Composable (T) -> Unit,
) {
    // Returning early keeps an empty category from leaving a heading with no rows under it.
    if (entries.isEmpty()) return
    item {
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            color = Dpp.colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    items(entries) { row(it) }
}

@Composable
private fun NothingFound(empty: SearchEmpty?, onAsk: (SearchEmpty) -> Unit, onConfirm: () -> Unit) {
    Text("Ничего не нашлось. Попробуйте другое слово.", color = Dpp.colors.textPrimary)
    // Without empty-state data only the message shows. When pending is above zero, a confirm
    // button comes before the ask button, for example pending 2 shows both buttons and pending 0
    // shows only the ask button.
    if (empty == null) return
    if (empty.pending > 0) SecondaryButton("Проверить распознанное", onConfirm)
    SecondaryButton("Спросить дом", { onAsk(empty) })
}
