/*
 * Shows the household documents list, or one asset's documents, from a view model that exposes a
 * loading state and a separate UI state. Both flows are collected with lifecycle awareness, and
 * every resume triggers a refresh. Once loaded, the screen shows a notice, an empty message or a
 * keyed list of rows, plus an upload button. Each row gets the view model, the current UI state
 * and the callbacks bundled in one RowActions, so open, link and delete buttons disable while that
 * operation is pending. meta turns a document's fields into the small caption line under its
 * title.
 */
package tech.dorvinix.dpp.documents

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.asset.exactDateText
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
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.metaLine

/**
 * Binding type that marks a link to equipment; any other type is labelled as a work.
 */
private const val LINK_ASSET = "asset"

@Composable
fun DocumentsScreen(
    viewModel: DocumentsViewModel,
    images: ImageCache<Bitmap>,
    // True when opened for a specific piece of equipment (linking hidden).
    forAsset: Boolean,
    back: BackLink?,
    nav: NavBar?,
    onAdd: () -> Unit,
    onOpenAsset: (String) -> Unit,
    onSchedule: (String) -> Unit,
) {
    val loaded by viewModel.documents.collectAsStateWithLifecycle()
    // Holds notice, picking and the pending-operation markers; it is kept apart from the list so
    // these change without reloading documents.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from the form above it) the list is fetched again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // The resume effect requires a pause block; nothing needs undoing, so it is empty.
        onPauseOrDispose {}
    }
    // Intro text explains what belongs in the list.
    val intro =
        if (forAsset) {
            "Инструкция, гарантия, акт пусконаладки — по этому аппарату."
        } else {
            "Инструкции, гарантии, акты и чеки по дому: файл лежит и находится."
        }
    KitScreen(header = Header(back = back, title = "Документы", lead = intro), nav = nav) {
        when (val l = loaded) {
            Load.Loading -> Progress("Загружаю документы…")
            is Load.Failed ->
                ErrorBanner(l.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
            is Load.Ready -> {
                // Announced politely by screen readers when it appears, without focus moving.
                ui.notice?.let { note ->
                    Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                        Text(note)
                    }
                }
                // The upload button below is still shown when the list is empty.
                if (l.value.items.isEmpty()) {
                    val empty =
                        if (forAsset) {
                            "Документов по этому оборудованию пока нет."
                        } else {
                            "Документов пока нет. Сюда попадает бумага, которая лежит в ящике: инструкция к котлу, " +
                                "гарантийный талон, акт пусконаладки, чек на насос."
                        }
                    Text(empty, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                } else {
                    // Asset picker offered for manual linking (top-level only).
                    val assetList = if (forAsset) emptyList() else l.value.assetItems()
                    // The asset callback is nulled in asset mode, so meta builds no clickable
                    // equipment title there.
                    val rowActions = RowActions(viewModel, ui, onSchedule, if (forAsset) null else onOpenAsset, assetList)
                    // weight(1f) lets the list take the leftover height so the upload button stays
                    // below it; ids used as keys must be unique.
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
                        items(l.value.items, key = { it.id }) { item ->
                            DocumentRow(item, images, rowActions)
                        }
                    }
                    // The sheet lists the same assets as the rows; picking one sends only the
                    // asset id, and the view model decides which document it goes to.
                    if (ui.picking != null) {
                        PickerSheet(assetList, onPick = { viewModel.link(it.id) }, onDismiss = viewModel::closePicker)
                    }
                }
                PrimaryButton("Загрузить документ", onClick = onAdd)
            }
        }
    }
}

@Composable
private fun DocumentRow(
    item: Document,
    cache: ImageCache<Bitmap>,
    actions: RowActions,
) {
    val colors = Dpp.colors
    // The view model's link, schedule and delete calls take the id as text, while open takes the
    // whole document.
    val id = item.id.toString()
    val title = item.heading()
    Block(BlockTone.Subtle) {
        Row(
            modifier =
                Modifier.clickable(onClickLabel = "Открыть файл", role = Role.Button) {
                    // Tapping anywhere on the row opens the file, like the button below, but this
                    // path ignores the opening flag.
                    actions.vm.open(item)
                },
            horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // Without a thumbnail URL, the text column takes the whole row.
            item.file.thumbUrl?.let { Thumb(it, cache) }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                val linkStyles =
                    TextLinkStyles(
                        style = SpanStyle(color = colors.brand, textDecoration = TextDecoration.Underline),
                    )
                Text(
                    metaLine(meta(item, actions.asset), link = linkStyles),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(DppSpace.s3)) {
            LinkButton(
                "Открыть файл",
                onClick = { actions.vm.open(item) },
                enabled = actions.state.opening == null,
            )
            if (item.schedule) {
                LinkButton("Достать регламент", onClick = { actions.schedule(id) })
            }
            // Shown only for unlinked documents with equipment to choose from, which never happens
            // in asset mode.
            if (item.link == null && actions.equipment.isNotEmpty()) {
                LinkButton("Привязать к оборудованию", onClick = { actions.vm.choose(id) }, enabled = actions.state.linking == null)
            }
            LinkButton("Убрать", onClick = { actions.vm.delete(id) }, enabled = actions.state.deleting == null, color = colors.textDanger)
        }
    }
}

/**
 * Example: a manual with a found host, an issue date and an asset binding titled "Boiler" gives
 * type, "found automatically", host, "Issued: …", "Equipment", "Boiler", in that order.
 */
private fun meta(
    item: Document,
    asset: ((String) -> Unit)?,
): List<MetaPart> =
    buildList {
        add(MetaPart(item.typeTitle))
        // Marks documents found automatically, with the source host when known.
        item.foundHost?.let { host ->
            add(MetaPart("Найдена автоматически"))
            // A blank host still leaves the "found automatically" marker in place, with no host
            // after it.
            host.takeIf { it.isNotBlank() }?.let { add(MetaPart(it)) }
        }
        item.issued?.let { add(MetaPart("Выдан: ${exactDateText(it)}")) }
        item.validUntil?.let { add(MetaPart("Действует до: ${exactDateText(it)}")) }
        item.link?.let { binding ->
            val isAsset = binding.type == LINK_ASSET
            add(MetaPart(if (isAsset) "Оборудование" else "Работа"))
            // Only asset bindings with a non-null callback get a clickable title, which passes the
            // binding id as text; work titles are plain.
            binding.title?.takeIf { it.isNotBlank() }?.let { title ->
                add(MetaPart(title, onClick = if (isAsset) asset?.let { { it(binding.id.toString()) } } else null))
            }
        }
    }
