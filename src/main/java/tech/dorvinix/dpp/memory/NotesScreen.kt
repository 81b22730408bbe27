/*
 * Shows the user's own notes, either for the whole home or for one piece of equipment, as loaded
 * through NotesViewModel. NotesScreen collects the view model's load result and UI state, reloads
 * on each resume, and shows progress, an error with retry, or the ready list. Each note is drawn
 * by NoteRow, which adds an optional thumbnail, body text and a meta line of place and equipment
 * links built by meta. Deleting goes through the view model, and every row's delete button is
 * disabled while state.deleting is set.
 */
package tech.dorvinix.dpp.memory

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.Note
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.metaLine

/**
 * forAsset changes three things: the header texts, the empty-list text, and whether notes link to
 * their equipment.
 */
@Composable
fun NotesScreen(
    viewModel: NotesViewModel,
    images: ImageCache<Bitmap>,
    forAsset: Boolean,
    back: BackLink,
    nav: NavBar,
    onAdd: () -> Unit,
    onOpenAsset: (String) -> Unit,
    onOpenPlace: (String) -> Unit,
) {
    val load by viewModel.notes.collectAsStateWithLifecycle()
    // Kept apart from notes: this flow carries the notice message and the in-progress delete, and
    // both are read only once the list is Ready.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from the form above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // LifecycleResumeEffect requires this block, and it is left empty because nothing needs
        // undoing on pause.
        onPauseOrDispose {}
    }
    KitScreen(header = if (forAsset) Header(
            back,
            title = "Важно знать про это оборудование",
            lead = "Ваши записи про этот аппарат, а не инструкция производителя.",
        ) else Header(
            back,
            title = "Важно знать",
            lead = "Ваши записи про этот дом, а не инструкции производителя.",
        ), nav = nav) {
        when (val current = load) {
            Load.Loading -> Progress("Загружаю записки…")
            is Load.Failed -> ErrorBanner(current.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> {
                // The notice shows above the list only in the Ready state. A polite live region
                // lets screen readers announce it without cutting off other speech.
                state.notice?.let { message ->
                    Block(
                        BlockTone.Warning,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                        Text(message)
                    }
                }
                // An empty list shows only this text, but the add button below is still shown.
                if (current.value.items.isEmpty()) Text(
                    if (forAsset) "Про это оборудование пока ничего не записано." else "Записок пока нет. Сюда попадает то, что важно знать про дом: где перекрыть воду, какой автомат отключает насос, где лежит ключ от щитовой.",
                    color = Dpp.colors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge
                )
                else {
                    // The asset link is hidden when the list already belongs to one asset.
                    val links = NoteLinks(
                        !forAsset,
                        onOpenAsset,
                        onOpenPlace
                    )
                    // weight(1f) gives the list the height left over in the parent, so a long list
                    // scrolls and does not push the add button off screen.
                    LazyColumn(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2)
                    ) {
                        // Keying by id keeps each row tied to its note when one is removed. Ids
                        // must be unique within the list, because LazyColumn rejects duplicate
                        // keys.
                        items(current.value.items, key = { it.id }) { note ->
                            NoteRow(
                                note,
                                images,
                                state.deleting == null,
                                links,
                                viewModel
                            )
                        }
                    }
                }
                PrimaryButton("Записать", onAdd)
            }
        }
    }
}

@Composable
private fun NoteRow(
    note: Note,
    images: ImageCache<Bitmap>,
    enabled: Boolean,
    links: NoteLinks,
    viewModel: NotesViewModel,
) {
    val colors = Dpp.colors
    Block(tone = BlockTone.Subtle) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
            verticalAlignment = Alignment.Top
        ) {
            // The thumbnail is drawn only when the note has a photo with a thumbUrl; otherwise the
            // text column takes the full row.
            note.photo?.thumbUrl?.let { Thumb(it, images) }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DppSpace.s1)
            ) {
                Text(
                    note.title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                // Null, empty or whitespace-only bodies are skipped, so no empty Text adds a gap.
                note.body?.takeIf(String::isNotBlank)?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The meta line is drawn only when meta returns at least one part. Its links use
                // the brand colour with an underline.
                meta(note, links).takeIf { it.isNotEmpty() }?.let {
                    Text(
                        metaLine(
                            it,
                            TextLinkStyles(
                                SpanStyle(
                                    color = colors.brand,
                                    textDecoration = TextDecoration.Underline
                                )
                            )
                        ), style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // The delete takes the id as a string, and the button is off while any delete is still
        // running.
        LinkButton("Убрать", { viewModel.delete(note.id.toString()) }, enabled = enabled, color = colors.textDanger)
    }
}

/**
 * listOfNotNull drops the missing parts. A note with both a place and an asset gives two parts on
 * the home list but only the place part when showAsset is false, and a note with neither gives an
 * empty list.
 */
private fun meta(note: Note, links: NoteLinks): List<MetaPart> = listOfNotNull(
    note.location?.let { p ->
        MetaPart(
            "Место: ${p.title}",
            { links.place(p.id.toString()) })
    },
    note.asset?.takeIf { links.showAsset }
        ?.let { MetaPart("Оборудование: ${it.title}", { links.asset(it.id.toString()) }) },
)
