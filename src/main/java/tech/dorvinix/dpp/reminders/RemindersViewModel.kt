package tech.dorvinix.dpp.reminders

import java.util.UUID

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.ui.isoDay

/**
 * Public and top-level, unlike this file's private helpers, so other files can use these string
 * keys directly.
 */
const val DEFAULTS = "defaults"
const val CONDITIONS = "conditions"

/** The create form's editable fields for validation. */
private val CREATE_FIELDS = setOf(
    ReminderField.TITLE,
    ReminderField.DUE,
    ReminderField.INTERVAL,
)

/** Build the create body; an unparsed date fails with [ApiFailure]. */
@Throws(ApiFailure::class)
private fun ReminderFields.body(asset: String?, clientEventId: UUID) = ReminderCreate(
    title = title.trim(),
    reminderDue = isoDay(due, ReminderField.DUE),
    reminderInterval = interval.ifBlank { null },
    assetId = (asset ?: assetId).ifBlank { null },
    clientEventId = clientEventId,
)
