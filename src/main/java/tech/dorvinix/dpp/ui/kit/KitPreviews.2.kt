package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Event
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import tech.dorvinix.dpp.ui.theme.DppTheme

/** Shared sample values for the kit previews. */
private val noop: () -> Unit = {}

private val tags = listOf(
    PickerItem("t1", "Отопление"),
    PickerItem("t2", "Вода"),
    PickerItem("t3", "Электрика"),
    PickerItem("t4", "Кухня"),
)

/**
 * Levels 0 to 2 let the picker sheet preview show more than one depth of nesting.
 * PickerSheetPreview marks p1 as selected.
 */
private val places = listOf(
    PickerItem("p1", "Дом"),
    PickerItem("p2", "Котельная", level = 1),
    PickerItem("p3", "Шкаф у котла", level = 2),
    PickerItem("p4", "Кухня", level = 1),
)

/** Renders a kit preview on the flat `background` at a bounded width. */
@Composable
private fun Frame(content: @Composable ColumnScope.() -> Unit) {
    // The Column sits inside DppTheme so that Dpp.colors and the other theme values are read
    // within the theme.
    DppTheme {
        // background precedes padding in the chain, so the padded margin is painted too. widthIn
        // caps the frame at DppSize.content, however wide the preview is.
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
    DppBlock(title = "Плитка", entries = 5)
}

@KitPreviews
@Composable
private fun BottomNavPreview() = Frame {
    DppBottomNav(selected = DppNavTab.Journal, onSelect = {})
}

@KitPreviews
@Composable
private fun ButtonsPreview() = Frame {
    DppPrimaryButton(text = "Создать запись", onClick = noop, iconStart = Icons.Rounded.Description)
    // This repeats the text above with loading = true, so both states can be compared side by
    // side.
    DppPrimaryButton(text = "Создать запись", onClick = noop, loading = true)
    DppGhostButton(text = "Назад", onClick = noop, iconStart = Icons.Rounded.ChevronLeft)
}

@KitPreviews
@Composable
private fun EntryCardPreview() = Frame {
    DppEntryCard(
        time = "09:30",
        title = "Проверили давление в котле",
        tags = listOf("Отопление"),
        place = "Котельная",
        level = 1,
    )
}

@KitPreviews
@Composable
private fun TextInputPreview() = Frame {
    DppTextInput(label = "Текст записи", value = "Сменили фильтр в котле", onValueChange = {})
}

@KitPreviews
@Composable
private fun DraftInputPreview() = Frame {
    // An empty value with Queued status is a state that TextInputPreview does not show.
    DppTextInput(
        label = "Текст записи",
        value = "",
        onValueChange = {},
        status = DppInputStatus.Queued,
    )
}

@KitPreviews
@Composable
private fun PickerFieldPreview() = Frame {
    DppPickerField(
        label = "Дата",
        value = "17 июня 2026",
        placeholder = "17 июня 2026",
        onOpen = {},
        iconStart = Icons.Rounded.Event,
    )
}

@KitPreviews
@Composable
private fun TagChipsPreview() = Frame {
    DppTagChips(items = tags, onManage = noop)
}

@KitPreviews
@Composable
private fun ListCardPreview() = Frame {
    DppListCard {
        KeyValueRow(label = "Устройство", value = "Тинькофф Пэй", onClick = noop)
        KeyValueRow(label = "Пользователь", value = "не выбран", onClick = noop)
    }
}

@KitPreviews
@Composable
private fun ProgressPreview() = Frame {
    DppProgress(status = DppProgressStatus.InProgress)
    DppProgress(status = DppProgressStatus.Failed, message = "Не удалось сохранить запись.")
    DppProgress(
        status = DppProgressStatus.Queued,
        message = "Подключение будет добавлено автоматически.",
    )
}

/**
 * BeforeDelay has its own preview because the InProgress entry in ProgressPreview passes no
 * visibility.
 */
@KitPreviews
@Composable
private fun ProgressBeforeDelayPreview() = Frame {
    DppProgress(
        status = DppProgressStatus.InProgress,
        visibility = DppProgressVisibility.BeforeDelay,
    )
}

@KitPreviews
@Composable
private fun ScreenHeaderPreview() = Frame {
    DppScreenHeader(title = "Новая запись")
    DppScreenHeader(title = "Ключницы", subtitle = "Устройство", onBack = noop)
}

/**
 * This preview and the two below call DppTheme directly instead of Frame, so they get no width
 * cap, padding or background.
 */
@KitPreviews
@Composable
private fun KitScreenPreview() = DppTheme {
    KitScreen()
}

@KitPreviews
@Composable
private fun PickerSheetPreview() = DppTheme {
    DppPickerSheet(
        title = "Поместить",
        items = places,
        selectedId = "p1",
        onSelect = {},
        onDismiss = {},
        onCreateNew = {},
    )
}

@KitPreviews
@Composable
private fun AlertDialogPreview() = DppTheme {
    DppAlertDialog(
        title = "Не удалось сохранить запись",
        text = "Попробуйте ещё раз или сделайте это позже.",
        confirmText = "Повторить",
        dismissText = "Сделать позже",
        onConfirm = {},
        onDismiss = {},
    )
}
