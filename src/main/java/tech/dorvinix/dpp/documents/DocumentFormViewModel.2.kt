package tech.dorvinix.dpp.documents

import java.util.UUID

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

const val MANUAL_TYPE = "manual"

/**
 * Form field keys. "document_issued" and "document_valid" are the same keys create passes to
 * isoDay, so keep these names in step with those calls.
 */
internal val KNOWN_FIELDS = setOf(
    "document_type",
    "document_title",
    "document_issued",
    "document_valid",
    "document_link",
    "document_file",
)

/** Link-picker items: "Без привязки" first, then one row per option, labelled with its group. */
fun Documents.linkItems(): List<PickerItem> = listOf(
    PickerItem(value = "", title = "Без привязки"),
) + linkOptions.flatMap { g ->
    g.options.map { PickerItem(value = it.value, title = "${g.label}: ${it.label}") }
}

/** Shapes the add-document body; blank dates and a blank link are sent as null. */
@Throws(ApiFailure::class)
internal fun DocumentFields.create(
    mediaId: String,
    cardLink: String?, // takes precedence over the form's own link when set
    clientEventId: UUID,
): DocumentCreate = DocumentCreate(
    mediaId = UUID.fromString(mediaId),
    type = type,
    title = title,
    issued = isoDay(issued, "document_issued").takeIf { it.isNotBlank() },
    valid = isoDay(valid, "document_valid").takeIf { it.isNotBlank() },
    link = (cardLink ?: link).takeIf { it.isNotBlank() },
    clientEventId = clientEventId,
)
