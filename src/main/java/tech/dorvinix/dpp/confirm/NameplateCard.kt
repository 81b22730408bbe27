/*
 * Renders one nameplate draft as a confirmation card and sends every user action to
 * ConfirmActions, keyed by the card id. What appears on screen is read each time from card.input,
 * card.errors and card.busy. Draft fields are drawn in their given order: the "kind" field gets
 * its own input plus suggestion chips, and every other field goes to DraftFieldInput. Below them
 * come the extra inputs for location, dates and tags, then the confirm and reject actions.
 * locationHintLine formats the draft's location hint with a seen-or-guessed mark.
 */
package tech.dorvinix.dpp.confirm

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.asset.Dictionaries
import tech.dorvinix.dpp.asset.label
import tech.dorvinix.dpp.asset.suggest
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DraftInput
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NewTagInput
import tech.dorvinix.dpp.ui.kit.PickerField
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TagChips
import tech.dorvinix.dpp.ui.kit.TextInput

private const val GUESS = "Модель предполагает"
private const val QUOTE = "В кадре"

/**
 * Error and value keys for the inputs this card adds beyond draft.fields; each one matches a key
 * looked up in card.errors or card.input further down.
 */
internal val NAMEPLATE_EXTRA_FIELDS =
    setOf("location_id", "installed", "warranty_until", "asset_tags", "asset_new_tag")

@Composable
fun NameplateCard(
    card: DraftCard,
    d: Dictionaries,
    vm: ConfirmActions,
    thumb: @Composable (String, Dp) -> Unit,
    primary: Boolean,
) {
    val draft = card.draft
    // While the card is busy, every input and link is disabled, but the confirm buttons get busy
    // instead so they can show progress.
    val enabled = !card.busy
    CardColumn {
        Title("Похоже: ${draft.title.orEmpty()}")
        Muted("ещё не проверено")
        draft.thumbUrl?.let { thumb(it, DppSize.thumbHero) }
        Notice(card.notice)
        // The merge checkbox only appears when a target exists; toggling it copies the input with
        // merge set to the new value.
        card.target?.let { target ->
            CheckRow(
                text = "Дописать в «${target.title}», а не заводить второе",
                checked = card.input.merge,
                onChange = { v -> vm.edit(card.id) { it.copy(merge = v) } },
                enabled = enabled,
            )
        }
        if (card.askCandidates.isNotEmpty()) {
            Line("Похоже на уже заведённое")
            // Each candidate's button passes that candidate's id as a string to confirm, unlike
            // the main button below, which passes only the card id.
            card.askCandidates.forEach { c ->
                Line(c.title)
                c.place?.let { Muted(it) }
                SecondaryButton(
                    text = "Это он",
                    onClick = { vm.confirm(card.id, c.id.toString()) },
                    enabled = enabled,
                )
            }
        }
        draft.fields.orEmpty().forEach { f ->
            when {
                // The input shows the dictionary label for the stored value, while the chips write
                // the raw slug back. selected always holds the current value, so an empty value
                // gives the set {""}.
                f.key == "kind" -> {
                    DraftInput(
                        label = f.label,
                        value = d.kinds.label(card.input.values[f.key].orEmpty()),
                        onValue = { v -> vm.value(card.id, f.key, v) },
                        field = f,
                        quotePrefix = QUOTE,
                        error = card.errors[f.key],
                        enabled = enabled,
                    )
                    TagChips(
                        tags = d.kinds.suggest(card.input.values[f.key].orEmpty())
                            .map { PickerItem(it.slug, it.title) },
                        selected = setOf(card.input.values[f.key].orEmpty()),
                        onToggle = { v -> vm.value(card.id, f.key, v) },
                        enabled = enabled,
                    )
                }
                else -> DraftFieldInput(f, card, vm, quotePrefix = QUOTE)
            }
        }
        Muted("Дополнить, если знаете")
        PickerField(
            label = "Место установки",
            value = d.places.find { it.id == card.input.locationId }?.title.orEmpty(),
            onClick = { vm.openPicker(card.id) },
            error = card.errors["location_id"],
            enabled = enabled,
        )
        locationHintLine(draft)?.let { Muted(it) }
        Input(card, vm, "Установлено: 2019, 05.2019 или 17.05.2019", "installed")
        Input(card, vm, "Гарантия до, ДД.ММ.ГГГГ", "warranty_until")
        // Tag chips are hidden when the dictionary has no tags, yet NewTagInput below is still
        // shown.
        if (d.tags.isNotEmpty()) {
            Muted("Теги")
            TagChips(
                tags = d.tags,
                selected = card.input.tags,
                onToggle = { tag -> vm.toggleTag(card.id, tag) },
                enabled = enabled,
            )
        }
        card.errors["asset_tags"]?.let { Notice(it) }
        NewTagInput(
            value = card.input.newTag,
            onValue = { v -> vm.edit(card.id) { it.copy(newTag = v) } },
            error = card.errors["asset_new_tag"],
            enabled = enabled,
        )
        // With candidates present, the main button is relabelled but still calls confirm without a
        // candidate id.
        val other = card.askCandidates.isNotEmpty()
        // primary only changes the button style; the text, action and busy state are the same in
        // both branches.
        if (primary) {
            PrimaryButton(
                text = if (other) "Другое устройство" else "Всё верно",
                onClick = { vm.confirm(card.id) },
                busy = card.busy,
            )
        } else {
            SecondaryButton(
                text = if (other) "Другое устройство" else "Всё верно",
                onClick = { vm.confirm(card.id) },
                busy = card.busy,
            )
        }
        Muted("Можно сделать позже: карточка ждёт в «Памяти», пока её не подтвердят.")
        LinkButton(
            text = "Это не оборудование",
            onClick = { vm.reject(card.id) },
            enabled = enabled,
        )
    }
}

@Composable
private fun Input(card: DraftCard, vm: ConfirmActions, label: String, key: String) {
    // Plain text field bound to card.input.values[key], with its error taken from
    // card.errors[key]; for example, key "installed" reads and writes the installed value.
    TextInput(
        label = label,
        value = card.input.values[key].orEmpty(),
        onValue = { v -> vm.value(card.id, key, v) },
        error = card.errors[key],
        enabled = !card.busy,
    )
}

// Where the draft suggests the asset is installed, marked as seen in the photo or guessed by the model.
fun locationHintLine(draft: Wire.Draft): String? {
    // A null or blank hint returns null, so the card shows nothing. For example, hint "цех 2" with
    // locationHintQuoted true gives "В кадре: «цех 2»".
    val hint = draft.locationHint?.takeIf { it.isNotBlank() } ?: return null
    val mark = if (draft.locationHintQuoted) QUOTE else GUESS
    return "$mark: «$hint»"
}
