/*
 * Shows the queue of cards that still lack a place, driven by two ImproveViewModel flows: a Load
 * of picker places and an ImproveState of cards. Both flows are refreshed on each resume. The
 * screen picks its header text and body from them: a progress or error banner until places are
 * ready, then a create-place button, a done link, or the card queue. Every card action goes back
 * to the view model by card id, and one shared picker sheet opens whenever state.picking is set.
 */
package tech.dorvinix.dpp.improve

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * The improvement queue: cards whose item has no location yet. Each card can
 * get a place picked and be saved, or the whole queue can be skipped.
 */
@Composable
fun ImproveScreen(
    viewModel: ImproveViewModel,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onPlaces: () -> Unit,
    onDone: () -> Unit,
) {
    // Collecting with the lifecycle stops reading the flows while the screen is below STARTED, and
    // the resume refresh below then catches up.
    val places by viewModel.places.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from a screen above it) the queue and the places are read again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // LifecycleResumeEffect requires this pause block; here nothing started on resume needs
        // undoing.
        onPauseOrDispose {}
    }
    // The order of these branches matters: hasLocations is tested before cards.isEmpty, so an
    // empty queue in a house with no places still asks for places first.
    val (title, subtitle) = when {
        // While places is loading or has failed, the title and lead are blank, and the header
        // shows only its eyebrow.
        places !is Load.Ready -> "" to ""
        !state.hasLocations -> "Сначала заведите места" to
            "Указать место пока некуда: в доме не заведено ни одного. Заведите " +
            "комнату или котельную — очередь дождётся."
        state.cards.isEmpty() -> "Улучшать нечего" to
            "У всех карточек указано место."
        else -> "Где стоит это оборудование?" to
            "Место можно указать когда угодно — и можно не указывать вовсе."
    }
    KitScreen(
        header = Header(
            back = back,
            eyebrow = "Можно улучшить",
            title = title,
            lead = subtitle,
        ),
        nav = nav,
    ) {
        // The value is bound to a local so it can be smart cast to Failed or Ready; the delegated
        // places property cannot be cast directly.
        when (val current = places) {
            Load.Loading -> Progress("Загружаю очередь…")
            is Load.Failed -> ErrorBanner(
                text = current.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = viewModel::retry,
            )
            is Load.Ready -> when {
                // No places exist yet: offer to create one.
                !state.hasLocations -> PrimaryButton(
                    text = "Завести место",
                    onClick = onPlaces,
                )
                // With places present but no cards, only the finishing link remains, and it uses
                // the same onDone as skipping.
                state.cards.isEmpty() -> LinkButton(text = "Готово", onClick = onDone)
                else -> Queue(viewModel, state, current.value, images, onDone)
            }
        }
    }
}

/**
 * Receives the already loaded place list, so it is only composed in the Ready branch.
 */
@Composable
private fun Queue(
    viewModel: ImproveViewModel,
    state: ImproveState,
    places: List<PickerItem>,
    images: ImageCache<Bitmap>,
    onDone: () -> Unit,
) {
    // A plain scrolling Column composes every card at once rather than lazily.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        // The notice, when present, sits above all cards.
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        state.cards.forEachIndexed { index, card ->
            Block(tone = BlockTone.Subtle) {
                // A card shows a thumbnail only when its item has a URL; the title below it is
                // always shown.
                if (card.item.thumbUrl != null) {
                    Thumb(
                        url = card.item.thumbUrl,
                        images = images,
                        size = DppSize.thumbMd,
                    )
                }
                Text(
                    card.item.title,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The field shows the title of the place whose id equals card.locationId, or an
                // empty string when nothing matches, such as a blank id. It is disabled while the
                // card is busy.
                PickerField(
                    label = "Место установки",
                    value = places.firstOrNull { it.id == card.locationId }?.title.orEmpty(),
                    onClick = { viewModel.openPicker(card.id) },
                    enabled = !card.busy,
                    error = card.error,
                )
                // Saving needs a chosen place.
                val canSave = card.locationId.isNotBlank()
                // Only the first card gets the primary button and the rest get secondary ones with
                // the same save action. For example, with three cards, index 0 is primary and
                // indexes 1 and 2 are secondary.
                if (index == 0) {
                    PrimaryButton(
                        text = "Сохранить",
                        onClick = { viewModel.save(card.id) },
                        enabled = canSave,
                        busy = card.busy,
                    )
                } else {
                    SecondaryButton(
                        text = "Сохранить",
                        onClick = { viewModel.save(card.id) },
                        enabled = canSave,
                        busy = card.busy,
                    )
                }
            }
        }
        // Leaves the screen through onDone without calling the view model.
        LinkButton(
            text = "Пропустить всё",
            onClick = onDone,
        )
    }

    // The sheet sits outside the scrolling Column, so it does not scroll with the cards. If the
    // picked card is no longer in the list, selected is null and nothing shows as selected.
    state.picking?.let { picking ->
        val card = state.cards.firstOrNull { it.id == picking }
        // onPick passes only the place id; openPicker(card.id) is the only call here that names a
        // card, and it is what set picking.
        PickerSheet(
            items = places,
            onPick = { viewModel.pickPlace(it.id) },
            onDismiss = viewModel::closePicker,
            selected = card?.locationId,
        )
    }
}
