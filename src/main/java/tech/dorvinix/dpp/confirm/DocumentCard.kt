/*
 * Renders the confirmation card for a draft that carries a document section, and draws nothing
 * when that section is null. Each document field becomes either a chip picker or a generic draft
 * input. Optional link and record-work checkboxes write through vm.edit, and the work fields
 * appear only while record-work is checked. Edits, choices, confirm and reject all go to
 * ConfirmActions keyed by card.id, and the checkboxes, chips and reject link are disabled while
 * card.busy.
 */
package tech.dorvinix.dpp.confirm

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DraftNotes
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TagChips

/**
 * Passed as the quote label to every DraftFieldInput and DraftNotes call in this file.
 */
private const val QUOTE = "На странице"

/** Поля, которые карточка бумаги показывает сама (привязка к записи). */
val DOCUMENT_EXTRA_FIELDS = setOf(DocumentField.LINK)

/**
 * Карточка бумаги: явное «Всё верно» или привязка к существующей записи.
 */
@Composable
fun DocumentCard(
    card: DraftCard,
    vm: ConfirmActions,
    thumb: @Composable (String, Dp) -> Unit,
    primary: Boolean,
) {
    // The early return draws nothing, not even an empty column, for drafts without a document
    // section.
    val document = card.draft.document ?: return
    CardColumn {
        Title("Похоже: ${card.draft.title.orEmpty()}")
        Muted("ещё не проверено")
        card.draft.thumbUrl?.let { thumb(it, DppSize.thumbHero) }
        Notice(card.notice)

        document.fields.forEach { field ->
            when (field.key) {
                // Only the type key becomes chips; every other key, including unknown ones, falls
                // to the generic input.
                DocumentField.TYPE -> Choice(field, document.typeOptions, card, vm)
                else -> DraftFieldInput(field, card, vm, QUOTE)
            }
        }

        if (document.items.isNotEmpty()) {
            Muted("Позиции: " + document.items.joinToString("; "))
        }

        document.link?.let { link ->
            CheckRow(
                text = "Привязать к «${link.title}»",
                checked = card.input.link,
                onChange = { vm.edit(card.id) { d -> d.copy(link = it) } },
                enabled = !card.busy,
            )
        }
        // This runs even when document.link is null, so a link error still shows without its
        // checkbox.
        card.errors[DocumentField.LINK]?.let { Notice(it) }

        document.work?.let { work ->
            CheckRow(
                text = "Записать работу в историю",
                checked = card.input.recordWork,
                onChange = { vm.edit(card.id) { d -> d.copy(recordWork = it) } },
                enabled = !card.busy,
            )
            // Unchecking hides the work fields, but this file does not clear their stored values.
            if (card.input.recordWork) {
                work.fields.forEach { field ->
                    when (field.key) {
                        DocumentField.WORK_KIND -> Choice(field, work.kindOptions, card, vm)
                        else -> DraftFieldInput(field, card, vm, QUOTE)
                    }
                }
            }
        }

        // Both branches confirm the same card; primary only chooses the button emphasis.
        if (primary) {
            PrimaryButton("Всё верно", { vm.confirm(card.id) }, busy = card.busy)
        } else {
            SecondaryButton("Всё верно", { vm.confirm(card.id) }, busy = card.busy)
        }

        Muted("Можно сделать позже: бумага ждёт в «Памяти», пока её не подтвердят.")
        LinkButton("Это не документ", { vm.reject(card.id) }, enabled = !card.busy)
    }
}

@Composable
private fun Choice(
    field: Wire.DraftField,
    options: List<Option>,
    card: DraftCard,
    vm: ConfirmActions,
) {
    Muted(field.label)
    TagChips(
        tags = options.map { PickerItem(it.value, it.label) },
        selected = setOf(card.input.values[field.key].orEmpty()),
        onToggle = { vm.value(card.id, field.key, it) },
        enabled = !card.busy,
    )
    // The error is looked up by the same key that holds the value.
    card.errors[field.key]?.let { Notice(it) }
    DraftNotes(field, QUOTE)
}
