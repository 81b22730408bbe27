/*
 * Declares the KitPreviews annotation and uses it to preview each kit component in the IDE. Most
 * previews go through Frame, which applies DppTheme and lays the samples out in a bounded, padded
 * column with fixed gaps. The screen, picker sheet and dialog previews call DppTheme directly, so
 * they get none of Frame's background, width cap or padding. The shared values noop, tags and
 * places feed several previews. Each preview stacks the states of one component, such as default,
 * busy, disabled and error, so they can be compared in one frame.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.theme.DppTheme

@Retention(AnnotationRetention.RUNTIME)
@Preview
public annotation class KitPreviews

/** Shared sample values for the kit previews. */
private val noop: () -> Unit = {}

/**
 * Four flat items with no depth; TagChipsPreview picks two of them by id.
 */
private val tags = listOf(
    PickerItem("t1", "Отопление"),
    PickerItem("t2", "Вода"),
    PickerItem("t3", "Электрика"),
    PickerItem("t4", "Кухня"),
)

/**
 * Levels 0 to 2 let the picker sheet preview show more than one depth of nesting.
 * PickerSheetPreview marks p2 as selected.
 */
private val places = listOf(
    PickerItem("p1", "Дом"),
    PickerItem("p2", "Котельная", depth = 1),
    PickerItem("p3", "Шкаф у котла", depth = 2),
    PickerItem("p4", "Кухня", depth = 1),
)

/** Renders a kit preview on the flat `background` at a bounded width. */
@Composable
private fun Frame(content: @Composable ColumnScope.() -> Unit) {
    // The column sits inside DppTheme, so Dpp.colors.background below is read under this theme.
    DppTheme {
        // widthIn caps the width at DppSize.content but lets the column be narrower, and spacedBy
        // puts s3 between children, so the previews need no spacers of their own.
        Column(
            modifier = Modifier
                .background(Dpp.colors.background)
                .widthIn(max = DppSize.content)
                .padding(DppSpace.s4),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@KitPreviews
@Composable
private fun BlockPreview() = Frame {
    // One block per tone, in the order Subtle, Success, Warning, Danger.
    Block(BlockTone.Subtle) { Text("Реплика: котёл шумит при запуске") }
    Block(BlockTone.Success) { Text("Записано: замена фильтра 12.09.2026") }
    Block(BlockTone.Warning) { Text("Срок гарантии истекает через месяц") }
    Block(BlockTone.Danger) { Text("Не удалось сохранить. Введённое осталось в форме.") }
}

@KitPreviews
@Composable
private fun BottomNavPreview() = Frame {
    // Memory is the current place, and the empty callback means a tap changes nothing.
    BottomNav(NavPlace.Memory, {})
}

@KitPreviews
@Composable
private fun ButtonsPreview() = Frame {
    PrimaryButton("Сохранить", noop)
    // The busy state sits right under the idle button, so both can be compared side by side.
    PrimaryButton("Сохраняю", noop, busy = true)
    // Both button kinds get a disabled copy beside their enabled one.
    PrimaryButton("Сохранить", noop, enabled = false)
    SecondaryButton("Добавить фото", noop)
    SecondaryButton("Добавить фото", noop, enabled = false)
    // LinkButton is shown in its enabled state only.
    LinkButton("Отмена", noop)
}

@KitPreviews
@Composable
private fun EntryCardPreview() = Frame {
    // The first card uses the default tone; the next sets Attention, so the two tones sit one
    // above the other.
    EntryCard("Оборудование", noop, meta = "12 записей", icon = DppIcons.plug)
    EntryCard("Ждёт проверки", noop, meta = "3 черновика", tone = EntryTone.Attention, icon = DppIcons.clipboardCheck)
    // Only the required arguments are passed, so the card has no meta and no icon.
    EntryCard("Без иконки и меты", noop)
    Row(horizontalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
        // Each compact card has weight 1f, so the three split the row width equally, with s2
        // between them.
        EntryCard("Работа", noop, Modifier.weight(1f), icon = DppIcons.penLine, compact = true)
        EntryCard("Проблема", noop, Modifier.weight(1f), icon = DppIcons.bell, compact = true)
        EntryCard("Записка", noop, Modifier.weight(1f), icon = DppIcons.notebookPen, compact = true)
    }
}

@KitPreviews
@Composable
private fun TextInputPreview() = Frame {
    // The inputs go empty, filled, filled with an error, then disabled.
    TextInput("Название", "", {})
    TextInput("Название", "Котёл Vaillant", {})
    TextInput("Серийный номер", "12-", {}, error = "Номер короче шести знаков")
    TextInput("Название", "Котёл Vaillant", {}, enabled = false)
    // The value is empty, so the placeholder text is what the field shows.
    TextArea("Что сделали", "", {}, placeholder = "Например: заменили фильтр грубой очистки")
    NewTagInput("", {})
}

@KitPreviews
@Composable
private fun DraftInputPreview() = Frame {
    // Fields with draft notes under them, a state that TextInputPreview does not show.
    DraftInput(
        "Модель",
        "ecoTEC plus",
        {},
        Wire.DraftField("model", "Модель", "ecoTEC plus", "highlight", "ecoTEC plus VU 246/5-5"),
        "С шильдика",
    )
    // The first draft field passes "highlight" with a fifth positional value; this one passes
    // "prefill" with a named note, so two field shapes are shown.
    DraftInput(
        "Производитель",
        "Vaillant",
        {},
        Wire.DraftField("vendor", "Производитель", "Vaillant", "prefill", note = "Сверено с документом"),
        "С шильдика",
    )
}

@KitPreviews
@Composable
private fun PickerFieldPreview() = Frame {
    // The picker field is shown empty, with a chosen path, and empty with an error.
    PickerField("Место", "", noop)
    PickerField("Место", "Дом / Котельная", noop)
    PickerField("Место", "", noop, error = "Выберите место")
}

@KitPreviews
@Composable
private fun TagChipsPreview() = Frame {
    // Of the four tags, t2 and t4 are marked selected.
    TagChips(tags, setOf("t2", "t4"), {})
}

@KitPreviews
@Composable
private fun ListCardPreview() = Frame {
    // Every optional slot is filled: the meta list mixes a clickable part, a plain part and one
    // with empty text, and the thumb slot holds a box filled with bgSuccess.
    ListCard(
        title = "Котёл Vaillant ecoTEC plus",
        onClick = noop,
        eyebrow = "Отопление",
        meta = listOf(MetaPart("Котельная", noop), MetaPart("гарантия до 2028"), MetaPart("")),
        thumb = { Box(Modifier.fillMaxSize().background(Dpp.colors.bgSuccess)) },
    )
    // Only the title and click handler are passed.
    ListCard("Без обложки и меты", noop)
    // This card fills the actions slot and leaves out the eyebrow and the thumb.
    ListCard(
        title = "С действиями",
        onClick = noop,
        meta = listOf(MetaPart("Кухня")),
        actions = { LinkButton("Отметить выполненным", noop) },
    )
}

@KitPreviews
@Composable
private fun ProgressPreview() = Frame {
    // Inside the preview, inspection mode is on, so this row shows at once.
    Progress("Загружаю карточку…")
}

/**
 * The state before the delay has its own preview, because in ProgressPreview the preview's
 * inspection mode shows the row at once.
 */
@KitPreviews
@Composable
private fun ProgressBeforeDelayPreview() = Frame {
    Text("До порога — пусто:")
    // Only the Progress call sees inspection mode as false; the Text above still renders in
    // preview mode.
    CompositionLocalProvider(LocalInspectionMode provides false) { Progress("Загружаю карточку…") }
}

@KitPreviews
@Composable
private fun ScreenHeaderPreview() = Frame {
    // Every Header field is set, the back link included.
    ScreenHeader(
        Header(
            back = BackLink("Память", noop),
            eyebrow = "Оборудование",
            title = "Котёл Vaillant ecoTEC plus",
            lead = "Настенный газовый, двухконтурный",
            note = "Записано 12.09.2026",
        ),
    )
}

@KitPreviews
@Composable
private fun KitScreenPreview() = DppTheme {
    // The header sets only title and lead; the trailing lambda supplies the cards placed below the
    // primary entry.
    KitScreen(
        header = Header(title = "Дом на Лесной", lead = "Главная"),
        primary = PrimaryEntry(title = "Снять шильдик", meta = "Распознаем и заполним карточку", icon = DppIcons.scanLine, onClick = noop),
        nav = NavBar(NavPlace.Home) {},
    ) {
        EntryCard("Ждёт проверки", noop, meta = "3 черновика", tone = EntryTone.Attention)
        EntryCard("Оборудование", noop, meta = "12 записей", icon = DppIcons.plug)
    }
}

@KitPreviews
@Composable
private fun PickerSheetPreview() = DppTheme {
    // p2 is passed as selected, and onCreate is given so the sheet's create action has a handler.
    PickerSheet(places, {}, noop, selected = "p2", onCreate = noop)
}

@KitPreviews
@Composable
private fun AlertDialogPreview() = DppTheme {
    // The Material3 AlertDialog is previewed under DppTheme, so it takes its colours and text
    // styles from the kit theme.
    AlertDialog(
        onDismissRequest = noop,
        confirmButton = { TextButton(noop) { Text("Удалить") } },
        dismissButton = { TextButton(noop) { Text("Отмена") } },
        title = { Text("Удалить запись?") },
        text = { Text("История работ и документы останутся.", Modifier.fillMaxWidth()) },
    )
}
