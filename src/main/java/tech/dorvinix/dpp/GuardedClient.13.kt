package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.api.model.ReminderSnooze

// Wraps the reminder and condition calls of the inner client and reports session
// and upgrade failures to the fatal handler before re-throwing them.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures
) : DppClient {

    // We don't catch these; we observe them and re-throw.
    override suspend fun snoozeReminder(propertyId: String, reminderId: String, snooze: ReminderSnooze): Wire.Reminder = try {
        // Only these two failure types are reported; any other exception reaches the caller
        // without a report.
        inner.snoozeReminder(propertyId, reminderId, snooze)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    /**
     * The same instance is re-thrown, so callers can still catch SessionExpired or UpgradeRequired
     * by type.
     */
    override suspend fun rescheduleReminder(propertyId: String, reminderId: String, reschedule: ReminderReschedule): Wire.Reminder = try {
        inner.rescheduleReminder(propertyId, reminderId, reschedule)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    /**
     * The return type is inferred from the inner call, so it follows whatever disableReminder in
     * the interface returns.
     */
    override suspend fun disableReminder(propertyId: String, reminderId: String) = try {
        inner.disableReminder(propertyId, reminderId)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    override suspend fun applyReminderDefaults(propertyId: String, assetId: String, apply: ReminderDefaultsApply): Wire.Reminders = try {
        inner.applyReminderDefaults(propertyId, assetId, apply)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

    /**
     * There is no retry, so each failed call is reported exactly once.
     */
    override suspend fun setConditions(propertyId: String, assetId: String, conditions: ConditionsSet): Wire.Reminders = try {
        inner.setConditions(propertyId, assetId, conditions)
    } catch (f: ApiFailure.SessionExpired) { fatal.report(f); throw f
    } catch (f: ApiFailure.UpgradeRequired) { fatal.report(f); throw f }

}
