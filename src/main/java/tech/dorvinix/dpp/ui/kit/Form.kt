package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.FieldBand
import tech.dorvinix.dpp.api.Wire

// Minimum number of visible lines in a [TextArea].
private const val TEXT_AREA_LINES = 3

/**
 * Per-field error messages of a `422` or `409` [ApiFailure], with blank messages
 * dropped. Empty for any other failure.
 */
public fun fieldErrors(failure: ApiFailure): Map<String, String> =
    if (failure.status == 422 || failure.status == 409) {
        // Fields whose message is blank get no entry, so they show no error.
        failure.fields.filterValues { it.isNotBlank() }
    } else {
        // Errors from any other status are not tied to fields.
        emptyMap()
    }

/** Отступ строки пикера на глубине [depth] — шаг [DppSpace.s5] на уровень. */
public fun pickerIndent(depth: Int): Dp = DppSpace.s5 * depth.coerceAtLeast(0)

/**
 * A [BringIntoViewRequester] that brings its element into view whenever [key] changes
 * to a non-null value. Pass a field's error as [key]: `null` does nothing, a newly
 * shown error scrolls the field into view.
 */
@Composable
public fun rememberReveal(key: Any?): BringIntoViewRequester {
    // It is remembered so the same requester stays attached to the field's modifier across
    // recompositions.
    val requester = remember { BringIntoViewRequester() }
    // The effect restarts only when key changes. Showing the same error text again does not
    // scroll, but a different non-null text does. Switching to null cancels any running scroll.
    LaunchedEffect(key) { if (key != null) requester.bringIntoView() }
    return requester
}

/**
 * Single-line outlined text field. A non-null [error] marks the field as erroneous,
 * is shown below it and brings the field into view (see [rememberReveal]).
 */
@Composable
public fun TextInput(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        enabled = enabled,
        label = { Text(label) },
        supportingText = if (error != null) { { FieldError(error) } } else null,
        isError = error != null,
        singleLine = true,
        keyboardOptions = keyboard,
        shape = RoundedCornerShape(DppRadius.sm),
        colors = fieldColors(),
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(rememberReveal(error)),
    )
}

/**
 * Multi-line outlined text field of at least [TEXT_AREA_LINES] lines, with an optional
 * [placeholder] shown when not empty. [error] behaves as in [TextInput].
 */
@Composable
public fun TextArea(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    placeholder: String = "",
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        enabled = enabled,
        label = { Text(label) },
        placeholder = if (placeholder.isNotEmpty()) { { Text(placeholder) } } else null,
        supportingText = if (error != null) { { FieldError(error) } } else null,
        isError = error != null,
        singleLine = false,
        minLines = TEXT_AREA_LINES,
        shape = RoundedCornerShape(DppRadius.sm),
        colors = fieldColors(),
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(rememberReveal(error)),
    )
}

/**
 * Поле ввода ([TextArea] при [multiline], иначе [TextInput]) с доверительными
 * пометками для [field] ([draftNoteTexts]) под ним. Для null [field] пометок нет.
 */
@Composable
public fun DraftInput(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    field: Wire.DraftField?,
    quotePrefix: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    multiline: Boolean = false,
    enabled: Boolean = true,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
    ) {
        if (multiline) {
            // The caller's modifier goes to the input, not to this Column. error is passed by
            // position, before the defaulted parameters.
            TextArea(label, value, onValue, modifier, error, enabled = enabled)
        } else {
            TextInput(label, value, onValue, modifier, error, enabled = enabled)
        }
        // With no notes this emits nothing, and the Column holds only the input without a trailing
        // gap.
        DraftNoteGroup(draftNoteTexts(field, quotePrefix))
    }
}

/**
 * Доверительные пометки для [field] ([draftNoteTexts]), подтянутые вверх на
 * [DppSpace.s2] к полю над ними.
 */
@Composable
public fun DraftNotes(field: Wire.DraftField?, quotePrefix: String) {
    // Pulling up by s2 narrows the gap between the notes and the field above them.
    DraftNoteGroup(draftNoteTexts(field, quotePrefix), Modifier.pullUp(DppSpace.s2))
}

// Column of notes; emits nothing for an empty list.
@Composable
private fun DraftNoteGroup(texts: List<String>, modifier: Modifier = Modifier) {
    // Returning before the Column emits no layout child, so a parent with spacedBy adds no gap for
    // missing notes.
    if (texts.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
    ) {
        texts.forEach { text -> DraftNote(text) }
    }
}

// Shifts the content up by [by] and shortens its measured height by the same amount.
private fun Modifier.pullUp(by: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The content is drawn pullPx above its slot and the reported height shrinks by the same
    // amount, so the element after it keeps its gap. For example, content 40 px tall pulled by 8
    // px reports 32 px and is drawn from y = -8.
    val pullPx = by.roundToPx()
    // The height is clamped at zero when the pull exceeds the content height. The content is still
    // drawn shifted up by the full pull.
    layout(placeable.width, (placeable.height - pullPx).coerceAtLeast(0)) {
        placeable.place(0, -pullPx)
    }
}

/**
 * Строки доверительных пометок: «Проверьте: модель не уверена» (только при
 * [FieldBand.Highlight]), цитата с префиксом [quotePrefix] и примечание поля; пустые
 * цитата и примечание пропускаются. Пусто для null [field].
 */
fun draftNoteTexts(field: Wire.DraftField?, quotePrefix: String): List<String> {
    if (field == null) return emptyList()
    // The order is fixed: the uncertainty warning first, then the quote, then the note. Null
    // entries are dropped, so the list may be empty.
    return listOf(
        "Проверьте: модель не уверена".takeIf { field.band == FieldBand.Highlight },
        "$quotePrefix: «${field.quote}»".takeIf { !field.quote.isNullOrBlank() },
        field.note?.takeIf { it.isNotBlank() },
    ).filterNotNull()
}

/** Поле ввода своего тега: [TextInput] с подписью «Свой тег». */
@Composable
public fun NewTagInput(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    enabled: Boolean = true,
) {
    TextInput("Свой тег", value, onValue, modifier, error, enabled = enabled)
}

/**
 * Read-only field whose value is chosen elsewhere (e.g. in a [PickerSheet]); tapping it
 * calls [onClick]. A blank [value] shows «Не выбрано». A non-null [error] turns the
 * outline red, is shown below the field and brings it into view.
 */
@Composable
public fun PickerField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    enabled: Boolean = true,
) {
    val colors = Dpp.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(rememberReveal(error)),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary,
        )
        // Border, then clickable, then padding: the whole outlined box, padding included, is the
        // tap target, and the outline surrounds the padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DppSize.button)
                .border(
                    BorderStroke(DppSize.hairline, if (error != null) colors.textDanger else colors.borderInput),
                    RoundedCornerShape(DppRadius.sm),
                )
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClickLabel = label,
                    onClick = onClick,
                )
                .padding(horizontal = DppSpace.s4, vertical = DppSpace.s3),
            verticalArrangement = Arrangement.Center,
        ) {
            // A blank value shows the fallback text in the secondary color, so it reads as
            // unselected.
            Text(
                text = value.ifBlank { "Не выбрано" },
                style = MaterialTheme.typography.bodyLarge,
                color = if (value.isBlank()) colors.textSecondary else colors.textPrimary,
            )
        }
        // The horizontal padding lines the error text up with the value inset inside the outline.
        if (error != null) FieldError(error, Modifier.padding(horizontal = DppSpace.s4))
    }
}

/**
 * Modal bottom sheet listing [items], one row per item keyed by its id; [selected] is
 * the id of the current item. A non-null [onCreate] adds a «Добавить место» row at the
 * end of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun PickerSheet(
    items: List<PickerItem>,
    onPick: (PickerItem) -> Unit,
    onDismiss: () -> Unit,
    selected: String? = null,
    onCreate: (() -> Unit)? = null,
) {
    val colors = Dpp.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.background) {
        // The bottom padding keeps the last row clear of the sheet's lower edge.
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = DppSpace.s6)) {
            // Ids must be unique within items, since LazyColumn rejects duplicate keys. Keying by
            // id keeps row state with the item when the list reorders.
            items(items.size, key = { items[it].id }) { index ->
                val item = items[index]
                SheetRow(
                    item.title,
                    indent = pickerIndent(item.depth),
                    color = if (item.id == selected) colors.brand else colors.textPrimary,
                    bold = item.id == selected,
                ) { onPick(item) }
            }
            // The create row is appended after every item, with no indent and no key.
            if (onCreate != null) {
                item {
                    SheetRow("Добавить место", indent = 0.dp, color = colors.brand, bold = true, onClick = onCreate)
                }
            }
        }
    }
}

/**
 * Multi-select tag chips wrapping into rows; tapping a chip passes its id to
 * [onToggle]. A tag is selected when its id is in [selected].
 */
@Composable
public fun TagChips(
    tags: List<PickerItem>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = Dpp.colors
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
        modifier = modifier.fillMaxWidth(),
    ) {
        tags.forEach { tag ->
            val isSelected = tag.id in selected
            // The chip holds no selection state of its own. It shows as selected only after the
            // caller adds the id to selected.
            FilterChip(
                selected = isSelected,
                onClick = { onToggle(tag.id) },
                enabled = enabled,
                label = { Text(tag.title) },
                shape = RoundedCornerShape(DppRadius.sm),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = colors.background,
                    selectedContainerColor = colors.bgSuccess,
                    selectedLabelColor = colors.textPrimary,
                    labelColor = colors.textPrimary,
                    selectedLeadingIconColor = colors.brand,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = enabled,
                    selected = isSelected,
                    borderColor = colors.border,
                    selectedBorderColor = colors.brand,
                ),
            )
        }
    }
}

/** Note text under a field, in the secondary text color. */
@Composable
private fun DraftNote(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = Dpp.colors.textSecondary,
    )
}

// Error text under a field; a polite live region so it is announced when it appears.
@Composable
private fun FieldError(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = Dpp.colors.textDanger,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}

@Composable
internal fun SheetRow(text: String, indent: Dp, color: Color, bold: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DppSize.touch)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = DppSpace.s6 + indent, top = DppSpace.s3, end = DppSpace.s6, bottom = DppSpace.s3),
    )
}

// Brand cursor, focused outline and focused label; danger outline and label on error.
@Composable
private fun fieldColors(): TextFieldColors = Dpp.colors.let { colors ->
    OutlinedTextFieldDefaults.colors(
        cursorColor = colors.brand,
        focusedBorderColor = colors.brand,
        unfocusedBorderColor = colors.borderInput,
        errorBorderColor = colors.textDanger,
        focusedLabelColor = colors.brand,
        errorLabelColor = colors.textDanger,
    )
}
