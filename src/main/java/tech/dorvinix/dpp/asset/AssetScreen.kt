package tech.dorvinix.dpp.asset

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.OffsetDateTime
import java.util.UUID
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ManualState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ScheduleOffer
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.update.openDownload
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppIcons
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.EntryBox
import tech.dorvinix.dpp.ui.kit.EntryCard
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.NavPlace
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.metaLine
import tech.dorvinix.dpp.ui.kit.primarySurface
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * Asset card: the record with the back link and the navigation, its cover and facts, the
 * manual and schedule offers, merged cards, the history entries and the device entries.
 */
@Composable
fun AssetScreen(
    viewModel: AssetViewModel,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onEdit: () -> Unit,
    onMerge: () -> Unit,
    onCapture: () -> Unit,
    onAsk: () -> Unit,
    onProblem: () -> Unit,
    /** open the full cover photo by its media id */
    onPhoto: (mediaId: String) -> Unit,
    /** open the offered regulation's schedule */
    onModelSchedule: () -> Unit,
    history: AssetHistory,
) {
    // Each flow is collected only while the lifecycle is at least started, and every new value
    // recomposes the screen; the four values are then bundled into one AssetView so AssetContent
    // reads a single snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val manual by viewModel.manual.collectAsStateWithLifecycle()
    val schedule by viewModel.schedule.collectAsStateWithLifecycle()
    val undo by viewModel.undo.collectAsStateWithLifecycle()
    // The context is read here, during composition, because the onOpenSource lambda runs later
    // from a click handler where LocalContext cannot be read.
    val context = LocalContext.current
    // The cover is passed as a slot so the real screen draws it through Thumb and the image cache,
    // while Preview passes an empty lambda and loads no images.
    AssetContent(
        AssetView(state, manual, schedule, undo),
        back,
        nav,
        AssetActions(
            onRetry = viewModel::retry,
            onEdit = onEdit,
            onMerge = onMerge,
            onCapture = onCapture,
            onAsk = onAsk,
            onProblem = onProblem,
            onPhoto = onPhoto,
            onAcceptManual = viewModel::acceptManual,
            onDismissManual = viewModel::dismissManual,
            onOpenSource = { openDownload(context, it) },
            onModelSchedule = onModelSchedule,
            onDismissSchedule = viewModel::dismissSchedule,
            onUndoMerge = viewModel::undoMerge,
        ),
        history,
    ) { url, modifier ->
        Thumb(url, images, modifier, DppSize.thumbHero)
    }
}

/**
 * Renders one of three bodies by load state. The header gets the asset's kind, place and title
 * only when the record is ready. Every callback comes in through AssetActions or AssetHistory, so
 * this function keeps no state of its own.
 */
@Composable
private fun AssetContent(
    view: AssetView,
    back: BackLink?,
    nav: NavBar?,
    actions: AssetActions,
    history: AssetHistory,
    cover: @Composable (url: String, modifier: Modifier) -> Unit,
) {
    // Null for Loading and Failed, so the header falls back to the bare back link until a record
    // arrives.
    val asset = (view.state as? Load.Ready)?.value
    KitScreen(
        header =
            if (asset != null) {
                // kindAndPlace joins the kind and the place into the header's meta line above the
                // asset title.
                Header(back, kindAndPlace(asset.kindTitle, asset.place), asset.title)
            } else {
                Header(back)
            },
        nav = nav,
    ) {
        when (val state = view.state) {
            Load.Loading -> Progress("Загружаю карточку…")
            is Load.Failed ->
                ErrorBanner(
                    state.title,
                    "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                    onRetry = actions.onRetry,
                )
            is Load.Ready -> {
                // weight(1f, fill = false) lets the scrolling column shrink to its content yet
                // stop at the space left over, so DeviceEntries below it stays on screen however
                // long the card grows.
                Column(
                    modifier =
                        Modifier.weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
                ) {
                    // Cover photo: tapping opens the full image when the cover's media id is known
                    state.value.thumbUrl?.let { thumbUrl ->
                        cover(
                            thumbUrl,
                            state.value.coverMediaId?.let { mediaId ->
                                Modifier.clickable(
                                    onClickLabel = "Открыть фото",
                                    role = Role.Button,
                                ) { actions.onPhoto(mediaId) }
                            } ?: Modifier,
                        )
                    }
                    // Facts draws nothing when every fact is blank, so a bare record goes straight
                    // from the cover to the edit link.
                    Facts(state.value)
                    // Correcting the facts goes through onEdit; this screen never changes the
                    // record itself.
                    LinkButton("Исправить сведения", actions.onEdit)
                    // A found manual is only offered, never added automatically; without an
                    // offer, a refusal still renders in calm text
                    state.value.manualOffer?.let { offer ->
                        ManualOfferBlock(
                            offer = offer,
                            action = view.manual,
                            onAccept = actions.onAcceptManual,
                            onDismiss = actions.onDismissManual,
                            onOpenSource = actions.onOpenSource,
                            onUpload = history.onUploadManual,
                        )
                    } ?: view.manual.failure?.let { refusal ->
                        Block(BlockTone.Subtle) {
                            // Reached only when there is no offer: when an offer exists, the let
                            // above returns Unit, which is not null, so the elvis branch does not
                            // run.
                            Text(refusal, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // The schedule offer for this asset's regulation, never applied automatically
                    state.value.scheduleOffer?.let { offer ->
                        ScheduleOfferBlock(offer, view.schedule, actions.onModelSchedule, actions.onDismissSchedule)
                    }
                    // Cards merged into this one, each with its own undo
                    MergedFrom(state.value.merged.orEmpty(), view.undo, actions.onUndoMerge)
                    // History entries: each opens its own list
                    EntryCard("Работы", history.onWorks, icon = DppIcons.wrench)
                    EntryCard("Случаи", history.onIncidents, icon = DppIcons.triangleAlert)
                    EntryCard("Важно знать", history.onNotes, icon = DppIcons.notebookPen)
                    EntryCard("Документы", history.onDocuments, icon = DppIcons.fileText)
                    EntryCard("Напоминания", history.onReminders, icon = DppIcons.bell)
                    EntryCard("Материалы мастеру", history.onShare, icon = DppIcons.link)
                    // Starts a merge with another card; undoing an earlier merge goes through
                    // MergedFrom above, not through this link.
                    LinkButton("Объединить с другой карточкой", actions.onMerge)
                }
                // Placed after the scrolling column, not inside it, so the three tiles stay at the
                // bottom while the card scrolls.
                DeviceEntries(actions.onCapture, actions.onAsk, actions.onProblem)
            }
        }
    }
}

/** The document-upload screen for this asset's manual. */
fun manualUpload(propertyId: String, assetId: String): AppScreen =
    AppScreen.DocumentNew(propertyId, assetId, "manual")

/**
 * The asset's device entries as always-visible tiles of equal height: nameplate capture,
 * a question, a problem report.
 */
@Composable
fun DeviceEntries(
    onCapture: () -> Unit,
    onAsk: () -> Unit,
    onProblem: () -> Unit,
) {
    // height(IntrinsicSize.Min) on the row, together with fillMaxHeight on each tile, makes all
    // three tiles as tall as the tallest one, for example when one label wraps onto two lines.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // With weight(1f) on each, the three tiles split the width left after the two s2 gaps into
        // equal thirds.
        val tile = Modifier.weight(1f).fillMaxHeight()
        EntryBox("Шильдик", "", primarySurface(Dpp.colors), onCapture, tile, icon = DppIcons.scanLine, compact = true)
        EntryBox("Спросить", "", primarySurface(Dpp.colors), onAsk, tile, icon = DppIcons.messageCircleQuestion, compact = true)
        EntryBox("Проблема", "", primarySurface(Dpp.colors), onProblem, tile, icon = DppIcons.triangleAlert, compact = true)
    }
}

/**
 * Cards merged into this one, each with a one-tap undo. While any undo is pending all undo
 * buttons are disabled and the pending one shows as busy.
 */
@Composable
private fun MergedFrom(
    merged: List<Wire.MergedRef>,
    undo: UndoAction,
    onUndo: (id: String) -> Unit,
) {
    // Returns before the block, so with no merged cards even the heading is absent; the caller
    // passes orEmpty, so a null list behaves the same.
    if (merged.isEmpty()) return
    Block(BlockTone.Subtle) {
        Text("Объединено с…", style = MaterialTheme.typography.titleMedium)
        // Example: with undo.busy == "a2" every button is disabled and only the "a2" button shows
        // as busy; with busy null all buttons are enabled again.
        for (ref in merged) {
            Text(ref.title, style = MaterialTheme.typography.bodyLarge)
            SecondaryButton(
                "Вернуть карточку",
                onClick = { onUndo(ref.id) },
                enabled = undo.busy == null,
                busy = undo.busy == ref.id,
            )
        }
        // A single refusal line under all the refs, not tied to the card whose undo failed.
        undo.failure?.let { refusal ->
            Text(refusal, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The manual offer: its source, Добавить | Не надо, or, when the download failed, a way to
 * upload the file by hand.
 */
@Composable
private fun ManualOfferBlock(
    offer: Wire.ManualOffer,
    action: ManualAction,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSource: (String) -> Unit,
    onUpload: () -> Unit,
) {
    // Chooses the block by the offer's state; Unknown draws nothing, not even an empty block.
    when (offer.state) {
        ManualState.Offer -> Block(BlockTone.Subtle) {
            Text("Нашли инструкцию — добавить?", style = MaterialTheme.typography.titleMedium)
            // manualSource decides the label, the host and whether the label is a link.
            ManualSourceLine(manualSource(offer), onOpenSource)
            action.failure?.let { refusal ->
                Text(refusal, style = MaterialTheme.typography.bodyMedium)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // While the accept is running, this button shows as busy and the dismiss button
                // beside it is disabled.
                SecondaryButton(
                    "Добавить",
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                    busy = action.busy,
                )
                SecondaryButton(
                    "Не надо",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !action.busy,
                )
            }
        }
        // After a failed download there is no accept or dismiss, only the route to upload the file
        // by hand, which comes from history.onUploadManual.
        ManualState.DownloadFailed -> Block(BlockTone.Subtle) {
            Text(
                "Не получилось скачать — загрузите файл сами",
                style = MaterialTheme.typography.bodyLarge,
            )
            action.failure?.let { refusal ->
                Text(refusal, style = MaterialTheme.typography.bodyMedium)
            }
            LinkButton("Загрузить инструкцию", onClick = onUpload)
        }
        // Nothing to offer
        ManualState.Unknown -> Unit
    }
}

/**
 * The schedule offer for this asset's model: open it to review and apply, or dismiss it.
 */
@Composable
private fun ScheduleOfferBlock(
    offer: ScheduleOffer,
    action: ManualAction,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The busy and enabled flags sit the other way round from the manual block: opening only
    // navigates through onModelSchedule, while dismissing calls the view model, so the dismiss
    // button shows as busy and the open button is disabled meanwhile.
    Block(BlockTone.Subtle) {
        Text(
            "Нашли регламент для вашей модели — применить?",
            style = MaterialTheme.typography.titleMedium,
        )
        // scheduleOfferLine builds the row-count sentence, with the manual's title when there is
        // one.
        Text(scheduleOfferLine(offer), style = MaterialTheme.typography.bodyMedium)
        action.failure?.let { refusal ->
            Text(refusal, style = MaterialTheme.typography.bodyMedium)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(
                "Посмотреть и применить",
                onClick = onOpen,
                modifier = Modifier.weight(1f),
                enabled = !action.busy,
            )
            SecondaryButton(
                "Не надо",
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                busy = action.busy,
            )
        }
    }
}

/**
 * One capitalized sentence about the offered regulation: its row count, prefixed by the
 * manual's title when there is one.
 */
fun scheduleOfferLine(offer: ScheduleOffer): String {
    // Example with rows 4: a title "X" gives "По инструкции «X», строк в регламенте: 4"; a null or
    // blank title gives "Строк в регламенте: 4", with only the first letter raised to upper case.
    val clause = "строк в регламенте: ${offer.rows}"
    val title = offer.title?.takeUnless { it.isBlank() }
    return if (title != null) "По инструкции «$title», $clause" else clause.replaceFirstChar { it.uppercase() }
}

/**
 * The source shown in the offer: the title, else the host, else a generic label; the host
 * separately only next to a title; the URL only when it is http(s).
 */
fun manualSource(offer: Wire.ManualOffer): ManualSource {
    // Blank host and title strings count as absent, the same as null.
    val host = offer.sourceHost?.takeUnless { it.isBlank() }
    val title = offer.title?.takeUnless { it.isBlank() }
    val hasUrl =
        offer.sourceUrl.startsWith("https://", ignoreCase = true) ||
            offer.sourceUrl.startsWith("http://", ignoreCase = true)
    // Example: title "T" with host "h" gives link T and host h; no title with host "h" gives link
    // h and no separate host, so it is not shown twice; neither gives the generic label.
    val link = title ?: host ?: "Файл инструкции"
    return ManualSource(
        link = link,
        host = if (title != null) host else null,
        url = if (hasUrl) offer.sourceUrl else null,
    )
}

@Composable
private fun ManualSourceLine(
    source: ManualSource,
    onOpen: (String) -> Unit,
) {
    // weight(1f, fill = false) lets a long label shrink and wrap, so the host text after it keeps
    // its space.
    Row(
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is tappable only with a URL: the LinkButton branch returns Unit, so the
        // plain-text fallback runs only when url is null.
        source.url
            ?.let { url ->
                LinkButton(source.link, onClick = { onOpen(url) }, modifier = Modifier.weight(1f, fill = false))
            } ?: Text(source.link, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
        source.host?.let { host ->
            Text(host, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The recorded facts; blank ones are left out, and with none the block is not shown.
 */
@Composable
private fun Facts(asset: Wire.Asset) {
    // Dates are formatted before filtering, and an unknown status maps to null, so both missing
    // and unrecognised values, as well as whitespace-only strings, are dropped by the filter.
    val rows =
        listOf(
            "Производитель" to asset.manufacturer,
            "Модель" to asset.model,
            "Серийный номер" to asset.serial,
            "Установлено" to asset.installed?.let(::partialDateText),
            "Гарантия до" to asset.warrantyUntil?.let(::exactDateText),
            "Состояние" to statusText(asset.status),
        ).filter { (_, value) -> !value.isNullOrBlank() }
    if (rows.isEmpty()) return
    Block(BlockTone.Success) {
        Text("Записано", style = MaterialTheme.typography.titleLarge)
        for ((label, value) in rows) {
            Column {
                Text(label, style = MaterialTheme.typography.bodySmall)
                // orEmpty only satisfies the nullable type; the filter above has already removed
                // null and blank values.
                Text(value.orEmpty(), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * A null kind or place is passed as an empty MetaPart, not dropped; the joined text comes from
 * metaLine.
 */
fun kindAndPlace(
    kind: String?,
    place: String?,
): String =
    metaLine(
        listOf(
            MetaPart(kind.orEmpty()),
            MetaPart(place.orEmpty()),
        ),
    ).text

/**
 * Any other status, including a different letter case such as "Active", gives null, which Facts
 * then leaves out.
 */
fun statusText(status: String): String? =
    when (status) {
        "active" -> "В работе"
        "replaced" -> "Заменено"
        "removed" -> "Снято"
        else -> null
    }

/**
 * Renders the content with idle ManualAction and UndoAction values and no-op callbacks; the cover
 * slot draws nothing, so a preview never loads an image.
 */
@Composable
private fun Preview(state: Load<Wire.Asset>) {
    DppTheme {
        AssetContent(
            AssetView(state, ManualAction(), ManualAction(), UndoAction()),
            BackLink("Оборудование") {},
            NavBar(NavPlace.Memory) {},
            AssetActions(onRetry = {}, onEdit = {}, onMerge = {}, onCapture = {}, onAsk = {}, onProblem = {}, onPhoto = {}, onAcceptManual = {}, onDismissManual = {}, onOpenSource = {}, onModelSchedule = {}, onDismissSchedule = {}, onUndoMerge = {}),
            AssetHistory({}, {}, {}, {}, {}, {}, {}),
        ) { _, _ -> }
    }
}

/**
 * The full record, with every optional field set, so the cover, all the facts, both offers and the
 * merged block are shown together.
 */
@KitPreviews
@Composable
private fun FullPreview() = Preview(previewState(true))

/**
 * The bare record: only the fields set on the base asset, so the optional blocks that depend on
 * the other fields stay hidden.
 */
@KitPreviews
@Composable
private fun BarePreview() = Preview(previewState(false))

/**
 * Exercises the error banner and the header with only the back link, since no record is available.
 */
@KitPreviews
@Composable
private fun FailedPreview() = Preview(Load.Failed("Не удалось загрузить карточку."))

/**
 * full selects between the base asset and a copy with every optional field filled, so one builder
 * feeds both the full and the bare previews.
 */
private fun previewState(full: Boolean): Load<Wire.Asset> {
    val installed =
        Wire.PartialDate(OffsetDateTime.parse("2019-05-17T00:00:00Z"), "year")
    val warranty = OffsetDateTime.parse("2027-05-17T00:00:00Z")
    val manualOffer =
        Wire.ManualOffer(
            "o1",
            "offer",
            "https://baxi.ru/eco4s.pdf",
            "Руководство Eco-4s",
            "baxi.ru",
        )
    val asset =
        Wire.Asset(
            id = "a1",
            title = "Котёл Baxi Eco-4s",
            status = "active",
            kindTitle = "Котёл",
            place = "Котельная",
            manufacturer = "Baxi",
        )
    return Load.Ready(
        if (full) {
            // copy keeps the base fields and adds the rest; coverMediaId makes the cover tappable,
            // and the single merged ref gives MergedFrom one undo button.
            asset.copy(
                model = "Eco-4s 24F",
                serial = "SN 1234-5678",
                installed = installed,
                warrantyUntil = warranty,
                coverMediaId = "m1",
                thumbUrl = "https://dpp/thumb",
                manualOffer = manualOffer,
                scheduleOffer = ScheduleOffer(UUID.fromString("00000000-0000-0000-0000-000000000001"), 4, "Руководство Eco-4s"),
                merged = listOf(Wire.MergedRef("a2", "Котёл в котельной")),
            )
        } else {
            asset
        },
    )
}
