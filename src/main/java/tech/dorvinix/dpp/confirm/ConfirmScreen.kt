/*
 * Renders the screen where drafts read from photos are checked before they become equipment cards.
 * ConfirmScreen collects the dictionaries and the state from the view model and passes them to
 * ConfirmContent. The view model itself goes along as the ConfirmActions receiver. ConfirmContent
 * shows a progress line, an error banner with retry, or, once the dictionaries are ready, the card
 * list. Cards picks a renderer for each draft from its settled status and kind, gives one card the
 * primary role and shows at most one place picker. The preview functions build fixed drafts and
 * dictionaries and run them through ConfirmContent with NoActions.
 */
package tech.dorvinix.dpp.confirm

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.DraftKind
import tech.dorvinix.dpp.api.FieldBand
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetKind
import tech.dorvinix.dpp.api.model.DraftLink
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.Settled
import tech.dorvinix.dpp.asset.Dictionaries
import tech.dorvinix.dpp.asset.PlaceDraft
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppIcons
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.EntryCard
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.NavPlace
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PickerSheet
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.DraftInput
import tech.dorvinix.dpp.ui.kit.TextInput
import tech.dorvinix.dpp.update.openDownload
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * Only these kinds can become the primary card in Cards, so an unsettled draft of any other kind
 * never takes the primary role, even if it comes first.
 */
private val CONFIRMABLE = setOf(DraftKind.Nameplate, DraftKind.Document)

/**
 * The thumbnail slot binds DraftPhoto to the image cache here, so ConfirmContent and everything
 * below it only see a url-and-size lambda that previews can replace.
 */
@Composable
fun ConfirmScreen(
    viewModel: ConfirmViewModel,
    images: ImageCache<Bitmap>,
    back: BackLink?,
    nav: NavBar?,
    onImprove: () -> Unit,
) {
    // Both flows are collected with the lifecycle-aware collector, which collects only while the
    // lifecycle is at least STARTED, so a screen in the background does not keep recomposing.
    val dictionaries by viewModel.dictionaries.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    ConfirmContent(dictionaries, state, back, nav, viewModel, onImprove) { url, size ->
        DraftPhoto(url, size, images)
    }
}

@Composable
private fun ConfirmContent(
    dictionaries: Load<Dictionaries>,
    state: ConfirmState,
    back: BackLink?,
    nav: NavBar?,
    actions: ConfirmActions,
    onImprove: () -> Unit,
    thumb: @Composable (url: String, size: Dp) -> Unit,
) {
    // With an empty propertyTitle the header reads just "Подтверждение"; with a title such as
    // "Дача" it reads "Дача · Подтверждение".
    KitScreen(
        header = Header(
            back,
            if (state.propertyTitle.isEmpty()) "Подтверждение"
            else "${state.propertyTitle} · Подтверждение",
            "Что на фотографиях",
            "Проверьте, что прочитано верно: подтверждённое станет карточкой оборудования.",
        ),
        nav = nav,
    ) {
        // The match covers all three Load states; a failure shows the dictionaries' error title
        // and retries through actions.retry, and no card is drawn until the value is Ready.
        when (dictionaries) {
            // Карточки рисуются только со справочниками.
            Load.Loading -> Progress("Загружаю черновики…")
            is Load.Failed -> ErrorBanner(
                text = dictionaries.title,
                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                onRetry = actions::retry,
            )
            is Load.Ready -> Cards(actions, state, dictionaries.value, thumb, onImprove)
        }
    }
}

/**
 * Lays out the scrollable card list, then at most one picker overlay. If state.place is set, the
 * new-place dialog is shown. Only when place is null and picking holds a card id is the place
 * sheet shown, with the current locationId of that card marked as selected. Creating a place from
 * the sheet goes through actions.startPlace, which opens the dialog path.
 */
@Composable
private fun ColumnScope.Cards(
    actions: ConfirmActions,
    state: ConfirmState,
    dictionaries: Dictionaries,
    thumb: @Composable (url: String, size: Dp) -> Unit,
    onImprove: () -> Unit,
) {
    val context = LocalContext.current
    // weight with fill = false lets the column take up to the remaining height without stretching,
    // which gives verticalScroll the bounded height it needs inside the screen column.
    Column(
        Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s4),
    ) {
        // The improve entry appears only for a positive count; zero or a negative value hides it.
        if (state.improveCount > 0) {
            EntryCard(
                title = "Можно улучшить · ${state.improveCount}",
                onClick = onImprove,
                icon = DppIcons.sparkles,
            )
        }
        // An empty list shows only the hint line; the capped note below can still appear.
        if (state.cards.isEmpty()) {
            Line("Подтверждать пока нечего: пришлите фотографию шильдика, и разобранная карточка появится здесь.")
        }
        // Основную кнопку получает первый нерешённый черновик подтверждаемого вида.
        val primary = state.cards
            .firstOrNull { it.settled == null && it.draft.kind in CONFIRMABLE }?.id
        // The primary id goes to the first unsettled Nameplate or Document card. For cards
        // [settled nameplate, unsettled other, unsettled document], only the document gets the
        // primary button, and if none qualifies, no card gets it.
        state.cards.forEach { card ->
            val settled = card.settled
            // Branch order matters: a settled result wins over the kind, so a settled nameplate
            // draws as SettledBlock and not as NameplateCard.
            when {
                // Only the card whose id equals state.reveal scrolls into view, and the callback
                // reports that card id back once scrolling is done.
                settled != null -> SettledBlock(settled, state.reveal == card.id) {
                    actions.revealed(card.id)
                }
                card.draft.kind == DraftKind.Nameplate ->
                    NameplateCard(card, dictionaries, actions, thumb, card.id == primary)
                card.draft.kind == DraftKind.Document ->
                    DocumentCard(card, actions, thumb, card.id == primary)
                // Прочие виды показываем, а не прячем.
                else -> OtherCard(card, actions, thumb) { url -> openDownload(context, url) }
            }
        }
        // capped means the list shows only part of the drafts; the note asks the user to clear
        // these first.
        if (state.capped) {
            Muted("Показано не всё: разберите эти — появятся следующие.")
        }
    }
    // Один пикер за раз: диалог нового места важнее списка мест.
    state.place?.let { PlaceDialog(it, actions) }
        ?: state.picking?.let { cardId ->
            PickerSheet(
                items = dictionaries.places,
                onPick = { actions.pickPlace(it.id) },
                onDismiss = actions::closePicker,
                selected = state.cards.firstOrNull { it.id == cardId }?.input?.locationId,
                onCreate = actions::startPlace,
            )
        }
}

/** Черновик вида, который экран не разбирает: открыть и убрать. */
@Composable
private fun OtherCard(
    card: DraftCard,
    actions: ConfirmActions,
    thumb: @Composable (url: String, size: Dp) -> Unit,
    onWeb: (String) -> Unit,
) {
    // A draft with a document id or a web url becomes a single entry card. A tap first asks
    // actions.openSchedule. Only when that returns false is the web url opened through
    // openDownload, and with no web url the tap does nothing.
    val draft = card.draft
    CardColumn {
        if (draft.documentId != null || draft.webUrl != null) {
            // Сначала пробуем открыть регламент, иначе — веб-страницу.
            EntryCard(
                title = draft.title ?: "Открыть регламент",
                onClick = {
                    if (!actions.openSchedule(card.id)) {
                        draft.webUrl?.let(onWeb)
                    }
                },
                meta = draft.message.orEmpty(),
                icon = DppIcons.bell,
            )
        } else {
            // Without a link, each of thumbnail, title and message is drawn only when present, so
            // a draft with none of them shows just the notice and the remove button.
            draft.thumbUrl?.let { thumb(it, DppSize.thumbLg) }
            draft.title?.let { Title(it) }
            draft.message?.let { Line(it) }
        }
        Notice(card.notice)
        // Removal goes through actions.reject; while the card is busy the button shows its busy
        // state.
        SecondaryButton("Убрать", { actions.reject(card.id) },
            busy = card.busy)
    }
}

/**
 * Решённый черновик: сообщение и типовые ориентиры. При [reveal] блок
 * прокручивается в видимую область, затем вызывается [onRevealed].
 */
@Composable
private fun SettledBlock(settled: Settled, reveal: Boolean, onRevealed: () -> Unit) {
    // The requester is remembered so that the same instance attached to the Block below survives
    // recomposition; a new instance on each pass would not reach the laid-out block.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on reveal, the effect restarts when reveal flips. onRevealed runs only after
    // bringIntoView has finished, so the state can clear reveal without cutting the scroll short.
    LaunchedEffect(reveal) {
        if (reveal) {
            requester.bringIntoView()
            onRevealed()
        }
    }
    Block(
        tone = BlockTone.Success,
        modifier = Modifier
            .bringIntoViewRequester(requester)
            // Появление блока объявляется как живая область.
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(settled.message, style = MaterialTheme.typography.bodyLarge)
        // The heading and the default lines appear only when there is at least one default; an
        // empty list shows the message alone.
        if (settled.defaults.isNotEmpty()) {
            Text(
                "Типовой ориентир:",
                style = MaterialTheme.typography.bodyMedium,
            )
            settled.defaults.forEach { line ->
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun PlaceDialog(draft: PlaceDraft, actions: ConfirmActions) {
    // Dismissing and Cancel both call closePicker. Add stays disabled while the draft is busy, so
    // a second create cannot start during one in flight, and the draft's error appears on the
    // title input.
    AlertDialog(
        onDismissRequest = actions::closePicker,
        title = {
            Text(
                "Новое место",
            )
        },
        text = {
            TextInput(
                label = "Название места",
                value = draft.title,
                onValue = actions::placeTitle,
                error = draft.error,
            )
        },
        confirmButton = {
            LinkButton(
                "Добавить",
                actions::createPlace,
                enabled = !draft.busy,
            )
        },
        dismissButton = {
            LinkButton("Отмена", actions::closePicker)
        },
        containerColor = Dpp.colors.background,
    )
}

/** Спокойный блок — общий корпус карточки черновика. */
@Composable
fun CardColumn(content: @Composable ColumnScope.() -> Unit) {
    // Shared by the card renderers so every draft card uses the subtle block tone.
    Block(tone = BlockTone.Subtle, content = content)
}

/** Поле разбора черновика: значение из ввода карточки, ошибка по ключу поля. */
@Composable
fun DraftFieldInput(
    field: Wire.DraftField,
    card: DraftCard,
    vm: ConfirmActions,
    quotePrefix: String,
) {
    // A key missing from the card's values shows as an empty string; the error is looked up by the
    // same field key, and the input is disabled while the card is busy.
    DraftInput(
        label = field.label,
        value = card.input.values[field.key].orEmpty(),
        onValue = { vm.value(card.id, field.key, it) },
        field = field,
        quotePrefix = quotePrefix,
        error = card.errors[field.key],
        enabled = !card.busy,
    )
}

/**
 * The checkbox gets onCheckedChange = null, so only the row's toggleable handles the tap. Each tap
 * toggles once, and the whole row, at least touch height, is the target. enabled goes to both the
 * row and the checkbox.
 */
@Composable
fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // Переключается вся строка; флажок только показывает состояние.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = DppSize.touch)
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = Dpp.colors.brand,
            ),
        )
        Text(
            text,
            color = Dpp.colors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
fun Notice(text: String?) {
    // A null text draws nothing; a shown warning is a polite live region, so accessibility
    // services announce it when it appears.
    if (text != null) Block(tone = BlockTone.Warning, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        Text(text)
    }
}

/**
 * Title, Line and Muted share the primary text color and differ only in typography.
 */
@Composable fun Title(text: String) = Text(text, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.titleLarge)

@Composable
fun Line(text: String) = Text(text, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)

@Composable
fun Muted(text: String) = Text(text, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodySmall)

/**
 * Ready dictionaries are the default; the thumbnail slot is an empty Spacer of the requested size,
 * so previews need no image cache.
 */
@Composable
private fun Preview(state: ConfirmState, load: Load<Dictionaries> = Load.Ready(previewDictionaries())) {
    DppTheme {
        ConfirmContent(
            dictionaries = load,
            state = state,
            back = BackLink("Главная") {},
            nav = NavBar(NavPlace.Memory) {},
            actions = NoActions,
            onImprove = {},
            thumb = { _, size -> Spacer(Modifier.size(size)) },
        )
    }
}

/**
 * The place picker gets one entry, which is enough to show the sheet with a selection.
 */
private fun previewDictionaries() = Dictionaries(
    listOf(AssetKind("boiler", "котёл"), AssetKind("water_heater", "водонагреватель")),
    listOf(
        PickerItem("t1", "Отопление"),
        PickerItem("t2", "На гарантии"),
    ),
    places = listOf(PickerItem("p1", "Котельная")),
)

/**
 * Builds a wire field with the Prefill band unless stated, passing the band in its wire form.
 */
private fun field(
    key: String,
    label: String,
    value: String,
    band: FieldBand = FieldBand.Prefill,
    quote: String? = null,
) = Wire.DraftField(key, label, value, band.wire, quote)

/**
 * The nameplate fields cover the Prefill, Highlight and Empty bands, some with quotes, so the
 * preview shows each kind of input.
 */
private fun nameplateDraft() = Wire.Draft(
    id = "d1",
    rawKind = DraftKind.Nameplate.wire,
    title = "Котёл Baxi Eco-4s",
    thumbUrl = "https://preview.example/thumb",
    fields = listOf(
        field("kind", "Вид", "boiler"),
        field("title", "Название", "Котёл Baxi Eco-4s"),
        field("manufacturer", "Производитель", "Baxi", quote = "BAXI"),
        field("model", "Модель", "Eco-4s 24F", FieldBand.Highlight, "ECO-4S 24F"),
        field("serial", "Серийный номер", "", FieldBand.Empty),
    ),
    locationHint = "котельная",
)

/**
 * The document preview carries fields, type options, a string list, a link and a work section, so
 * every document sub-part has data.
 */
private fun documentDraft() = Wire.Draft(
    id = "d2",
    rawKind = DraftKind.Document.wire,
    title = "Акт выполненных работ",
    thumbUrl = "https://preview.example/thumb",
    document = Wire.DraftDocument(
        listOf(
            field("document_type", "Вид бумаги", "act"),
            field("document_title", "Название", "Акт № 14"),
            field("document_issued", "Дата", "17.05.2024", FieldBand.Highlight),
            field("document_vendor", "Исполнитель", "ООО «Тепло»"),
        ),
        listOf(
            Option("act", "Акт"),
            Option("invoice", "Счёт"),
            Option("warranty", "Гарантия"),
        ),
        listOf("датчик тяги", "работа"),
        DraftLink(
            "a1",
            UUID.fromString("00000000-0000-0000-0000-000000000001"),
            "Котёл Baxi Eco-4s",
        ),
        Wire.DraftWork(
            listOf(
                field("work_kind", "Вид работы", "repair"),
                field("performed", "Когда", "17.05.2024"),
                field("cost", "Стоимость", "4 500"),
            ),
            listOf(
                Option("repair", "Ремонт"),
                Option("service", "Обслуживание"),
            ),
            true,
        ),
    ),
)

/**
 * improveCount = 2 shows the entry "Можно улучшить · 2" above a single unsettled nameplate, which
 * is also the primary card.
 */
@KitPreviews
@Composable
private fun NameplatePreview() =
    Preview(ConfirmState(cards = listOf(freshCard(nameplateDraft())), improveCount = 2))

@KitPreviews
@Composable
private fun DocumentPreview() =
    Preview(ConfirmState(cards = listOf(freshCard(documentDraft()))))

@KitPreviews
@Composable
private fun EmptyPreview() =
    Preview(ConfirmState())

/**
 * Errors are keyed by field key and the notice is drawn through Notice, so one preview shows both
 * per-field errors and the card-level warning.
 */
@KitPreviews
@Composable
private fun FieldErrorPreview() {
    // Ошибки отдельных полей и общее предупреждение карточки.
    val card = freshCard(nameplateDraft()).copy(
        errors = mapOf(
            "kind" to "Выберите вид из списка.",
            "installed" to "Дата позже сегодняшней.",
        ),
        notice = "Проверьте отмеченные поля.",
    )
    Preview(ConfirmState(cards = listOf(card)))
}
