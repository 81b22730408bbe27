package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.api.model.ReminderSnooze

/**
 * Wraps the property and reminder endpoints. The POST calls pass `fast` as `client` explicitly.
 * `reminderForm` and `disableReminder` leave `client` at `request`'s default. So moving a call
 * between the two groups changes which client sends it. Each POST body is encoded with `apiJson`
 * using the matching model serializer and sent as `JSON`.
 */
class DppApi(private val fast: OkHttpClient) {

    /** `GET …/reminders/{r}/form` — fetches the reminder's form as a [ReminderForm]. */
    suspend fun reminderForm(propertyId: UUID, reminderId: UUID): ReminderForm =
        decode(request("GET", "properties/$propertyId/reminders/$reminderId/form"), ReminderForm.serializer())

    /** `POST …/snooze` — snoozes the reminder; returns the updated [Wire.Reminder]. */
    suspend fun snoozeReminder(propertyId: UUID, reminderId: UUID, snooze: ReminderSnooze): Wire.Reminder =
        decode(
            request(
                "POST", "properties/$propertyId/reminders/$reminderId/snooze", apiJson.encodeToString(ReminderSnooze.serializer(), snooze).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminder.serializer(),
        )

    /** `POST …/reschedule` — reschedules the reminder; returns the updated [Wire.Reminder]. */
    suspend fun rescheduleReminder(propertyId: UUID, reminderId: UUID, reschedule: ReminderReschedule): Wire.Reminder =
        decode(
            request(
                "POST", "properties/$propertyId/reminders/$reminderId/reschedule", apiJson.encodeToString(ReminderReschedule.serializer(), reschedule).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminder.serializer(),
        )

    /** `DELETE …/reminders/{r}` — disables the reminder. */
    suspend fun disableReminder(propertyId: UUID, reminderId: UUID) {
        // No body is sent and whatever `request` returns is discarded, so callers get `Unit`
        // rather than a decoded reminder. This call also does not pass `fast`.
        request("DELETE", "properties/$propertyId/reminders/$reminderId")
    }

    /** `POST …/assets/{a}/reminders/defaults` — applies reminder defaults to the asset;
     *  returns the resulting [Wire.Reminders]. */
    suspend fun applyReminderDefaults(propertyId: UUID, assetId: UUID, apply: ReminderDefaultsApply): Wire.Reminders =
        decode(
            request(
                "POST", "properties/$propertyId/assets/$assetId/reminders/defaults", apiJson.encodeToString(ReminderDefaultsApply.serializer(), apply).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminders.serializer(),
        )

    /** `POST …/assets/{a}/conditions` — sets the asset's conditions; returns the resulting
     *  [Wire.Reminders]. */
    suspend fun setConditions(propertyId: UUID, assetId: UUID, conditions: ConditionsSet): Wire.Reminders =
        decode(
            request(
                "POST", "properties/$propertyId/assets/$assetId/conditions", apiJson.encodeToString(ConditionsSet.serializer(), conditions).toRequestBody(JSON),
                client = fast,
            ),
            Wire.Reminders.serializer(),
        )

}
