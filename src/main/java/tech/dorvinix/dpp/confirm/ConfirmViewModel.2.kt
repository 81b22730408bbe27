package tech.dorvinix.dpp.confirm

import java.util.UUID

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.asset.Dictionaries
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

/** The draft fields that hold a calendar day (`isoDay` turns the shown day back into the API value). */
private val DAY_FIELDS = setOf("warranty_until", "document_issued", "document_valid")

/** The value a draft field is SHOWN as — a calendar day as a date, every other field verbatim. */
private fun Wire.DraftField.shown(): String = if (key in DAY_FIELDS) dayText(value) else value

/** A freshly rendered card: the draft's values seeded into the shared input. */
fun freshCard(draft: Wire.Draft): DraftCard = DraftCard(
    draft = draft,
    input = DraftInput(
        values = buildMap(
            (draft.fields.orEmpty() + draft.document?.fields.orEmpty() +
                draft.document?.work?.fields.orEmpty()).size.coerceAtLeast(16),
        ) { for (field in draft.fields.orEmpty() + draft.document?.fields.orEmpty() + draft.document?.work?.fields.orEmpty()) put(field.key, field.shown()) },
        locationId = draft.locationId.orEmpty(),
        merge = draft.merge != null,
        link = draft.document?.link != null,
        recordWork = draft.document?.work?.recordWork == true,
    ),
    target = draft.merge,
)

/** Every field this card draws. */
internal fun DraftCard.drawnFieldKeys(): Set<String> {
    // A draft with a document draws the document fields. Otherwise it draws the nameplate fields.
    val kind = draft.document
    return if (kind != null) {
        // While work recording is off, the work fields are not drawn, but their seeded values stay
        // in the input. Turning it back on shows them again.
        val work = if (input.recordWork) kind.work?.fields.orEmpty() else emptyList()
        // Keys that appear in both lists are drawn once, since the result is a set.
        DOCUMENT_EXTRA_FIELDS + (kind.fields + work).map { it.key }
    } else {
        NAMEPLATE_EXTRA_FIELDS + draft.fields.orEmpty().map { it.key }
    }
}

/** The dictionaries with [place] added to the places. */
internal fun Dictionaries.withPlace(place: PickerItem): Dictionaries = copy(places = places + place)

/**
 * Trims the value and turns blank or missing into null. For example, " Acme " becomes "Acme", and
 * "   " becomes null.
 */
private fun String?.orNull(): String? = this?.trim()?.takeIf { it.isNotBlank() }

/**
 * The confirm body for a nameplate draft, built purely from the card's shared input. [ask] is an optional
 * artifact id; [key] is the commit's Idempotency-Key.
 */
@Throws(ApiFailure::class)
internal fun DraftCard.nameplate(ask: String?, key: String): DraftConfirm {
    val values = input.values
    // Merge is only true when the card has a target. A malformed id in any UUID.fromString call
    // throws IllegalArgumentException. An empty tag list is sent as null.
    return DraftConfirm(
        kind = values["kind"].orEmpty(),
        title = values["title"].orEmpty(),
        merge = target != null && input.merge,
        mergeOffered = mergeOffered,
        manufacturer = values["manufacturer"].orNull(),
        model = values["model"].orNull(),
        serial = values["serial"].orNull(),
        installed = values["installed"].orNull(),
        warrantyUntil = values["warranty_until"].orNull()?.let { isoDay(it, "warranty_until") },
        locationId = input.locationId.takeIf(String::isNotBlank)?.let(UUID::fromString),
        tags = input.tags.map(UUID::fromString).takeIf(List<*>::isNotEmpty),
        newTag = input.newTag.orNull(),
        target = target?.id?.let(UUID::fromString),
        artifactId = ask?.let(UUID::fromString),
        idempotencyKey = UUID.fromString(key),
    )
}

/**
 * The confirm body for a document draft. The work block is sent only while work recording is on and the
 * draft carries a work event; the link only while the card keeps it.
 */
@Throws(ApiFailure::class)
internal fun DraftCard.document(): DocumentDraftConfirm {
    val values = input.values
    // Work fields are sent only when the switch is on and the draft has a work event. Otherwise
    // each is nulled, even though the seeded values stay in the input.
    val work = input.recordWork && draft.document?.work != null
    return DocumentDraftConfirm(
        type = values["document_type"].orEmpty(),
        title = values["document_title"].orEmpty(),
        recordWork = work,
        issued = values["document_issued"].orNull()?.let { isoDay(it, "document_issued") },
        validUntil = values["document_valid"].orNull()?.let { isoDay(it, "document_valid") },
        vendor = values["document_vendor"].orNull(),
        amount = values["document_amount"].orNull(),
        link = draft.document?.link?.takeIf { input.link }?.value,
        kind = values["work_kind"].orNull().takeIf { work },
        performed = values["performed"].orNull().takeIf { work },
        cost = values["cost"].orNull().takeIf { work },
        contractor = values["contractor"].orNull().takeIf { work },
        description = values["description"].orNull().takeIf { work },
    )
}
