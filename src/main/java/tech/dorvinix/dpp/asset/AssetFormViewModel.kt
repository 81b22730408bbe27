package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PhotoOption
import tech.dorvinix.dpp.ui.kit.PickerItem
import java.util.UUID

private val KNOWN_FIELDS = setOf(
    "kind", "title", "manufacturer", "model",
    "serial", "installed", "warranty_until", "location_id", "asset_tags", "asset_new_tag", "cover_media_id",
)

/**
 * Appends an inline-created place to the loaded picker choices. While still loading or failed, the
 * state is returned unchanged and the place is not added.
 */
private fun Load<Dictionaries>.withPlace(place: PickerItem): Load<Dictionaries> =
    if (this is Load.Ready) {
        Load.Ready(value.copy(places = value.places + place))
    } else {
        this
    }

/**
 * A missing cover becomes an empty string, matching the draft's "no cover", so patch sees no
 * change when neither side has one.
 */
internal fun AssetForm.fields() = AssetFields(
    kind = propertyValues.kind,
    title = propertyValues.title,
    manufacturer = propertyValues.manufacturer,
    model = propertyValues.model,
    serial = propertyValues.serial,
    installed = propertyValues.installed,
    warrantyUntil = dayText(propertyValues.warrantyUntil),
    locationId = propertyValues.locationId,
    tags = assetTags.map { it.toString() }.toSet(),
    cover = propertyValues.coverMediaId ?: "",
)

internal fun AssetForm.cover(): PhotoOption? =
    propertyValues.coverMediaId?.let { PhotoOption(it, "Обложка", thumbUrl) }

/** Create payload from the draft; blank fields are sent as null. */
@Throws(ApiFailure::class)
internal fun AssetFields.create(clientEventId: String) = AssetCreate(
    kind = kind,
    title = title,
    manufacturer = manufacturer.ifBlank { null },
    model = model.ifBlank { null },
    serial = serial.ifBlank { null },
    installed = installed.ifBlank { null },
    warrantyUntil = isoDay(warrantyUntil, "warranty_until").ifBlank { null },
    locationId = locationId.ifBlank { null }?.let(UUID::fromString),
    tagIds = tags.map(UUID::fromString).ifEmpty { null },
    newTag = newTag.ifBlank { null },
    coverId = cover.ifBlank { null }?.let(UUID::fromString),
    clientEventId = UUID.fromString(clientEventId),
)

/** Rebase the draft onto freshly loaded values. A field takes the new value
 *  `now` only when neither the draft nor the sent values changed it from
 *  `was`; otherwise the draft's value stays. The new-tag text always stays. */
internal fun AssetFields.rebase(sent: AssetFields, was: AssetFields, now: AssetFields) = AssetFields(
    kind = keep(kind, sent.kind, was.kind, now.kind),
    title = keep(title, sent.title, was.title, now.title),
    manufacturer = keep(manufacturer, sent.manufacturer, was.manufacturer, now.manufacturer),
    model = keep(model, sent.model, was.model, now.model),
    serial = keep(serial, sent.serial, was.serial, now.serial),
    installed = keep(installed, sent.installed, was.installed, now.installed),
    warrantyUntil = keep(warrantyUntil, sent.warrantyUntil, was.warrantyUntil, now.warrantyUntil),
    locationId = keep(locationId, sent.locationId, was.locationId, now.locationId),
    tags = keep(tags, sent.tags, was.tags, now.tags),
    newTag = newTag,
    cover = keep(cover, sent.cover, was.cover, now.cover),
)

/**
 * The draft value wins if the user changed it or it was sent; otherwise the server's value is
 * taken. Example: was "A", draft "A", sent "A", now "B" gives "B"; draft "C" gives "C".
 */
private fun <T> keep(current: T, sent: T, was: T, now: T): T =
    if (current != was || sent != was) current else now

/**
 * Sparse edit payload: only the changed fields, with `version` and — only when
 * the tags were edited — the form's `tagsFingerprint`. A no-op (nothing
 * changed) yields a version-only body.
 */
@Throws(ApiFailure::class)
internal fun AssetFields.patch(form: AssetForm): AssetPatch {
    // The loaded form is the baseline; any field equal to it is left null and so omitted.
    val new = form.fields()
    // Typed new-tag text counts as a tag edit even with an unchanged set; then the full tag list
    // and the fingerprint are both sent.
    val tagsEdited = tags != new.tags || !newTag.isNullOrBlank()
    return AssetPatch(
        version = form.version,
        tagsFingerprint = form.tagsFingerprint.takeIf { tagsEdited },
        kind = kind.takeIf { it != new.kind },
        title = title.takeIf { it != new.title },
        manufacturer = manufacturer.takeIf { it != new.manufacturer },
        model = model.takeIf { it != new.model },
        serial = serial.takeIf { it != new.serial },
        installed = installed.takeIf { it != new.installed },
        warrantyUntil = warrantyUntil.takeIf { it != new.warrantyUntil }?.let { isoDay(it, "warranty_until") },
        locationId = locationId.takeIf { it != new.locationId }?.ifBlank { null }?.let(UUID::fromString),
        tagIds = if (tagsEdited) tags.map(UUID::fromString) else null,
        newTag = newTag.ifBlank { null },
        cover = cover.takeIf { it != new.cover },
    )
}
