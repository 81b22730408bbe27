package tech.dorvinix.dpp.reminders

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay

/** The editable fields for validation. */
private val EDIT_FIELDS = setOf(ReminderField.DUE, ReminderField.INTERVAL)

/** The edit-form baseline from the route's preview. */
private fun ReminderForm.fields(): ReminderEditFields = ReminderEditFields(
    due = dayText(reminderDue),
    interval = reminderInterval,
)

/** Build the body for the edited fields against this baseline; an unparsed date fails with [ApiFailure]. */
@Throws(ApiFailure::class)
private fun ReminderEditFields.body(form: ReminderForm) = ReminderReschedule(
    reminderDue = isoDay(due, ReminderField.DUE),
    expectedDue = form.expectedDue,
    reminderInterval = interval.ifBlank { null },
    expectedInterval = form.expectedInterval.ifBlank { null },
)
