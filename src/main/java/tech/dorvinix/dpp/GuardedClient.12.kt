package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ScheduleApply

/*
 * Forwards the schedule, reminder and reminder-form calls to the wrapped client
 * and reports session-expired and upgrade-required failures to the fatal-failure
 * handler before rethrowing them.
 */
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    /**
     * Only SessionExpired and UpgradeRequired are reported. Every other exception, including
     * coroutine cancellation, passes through unreported, and every method below follows the same
     * rule.
     */
    override suspend fun schedule(propertyId: String, documentId: String): Wire.Schedule =
        try {
            inner.schedule(propertyId, documentId)
        } catch (expired: ApiFailure.SessionExpired) {
            // The report comes before the rethrow, so the fatal-failure handler sees the failure
            // even if the caller catches and ignores it.
            fatal.report(expired)
            // The same exception object is rethrown, so callers still receive the original type
            // and can branch on it.
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun extractSchedule(propertyId: String, documentId: String): Wire.Schedule =
        try {
            inner.extractSchedule(propertyId, documentId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun applySchedule(
        propertyId: String,
        documentId: String,
        apply: ScheduleApply,
    ): Wire.Schedule =
        try {
            // The apply payload is forwarded unchanged and is not retried after a failure.
            inner.applySchedule(propertyId, documentId, apply)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun reminders(propertyId: String, assetId: String): Wire.Reminders =
        try {
            inner.reminders(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createReminder(propertyId: String, reminder: ReminderCreate): Wire.Reminder =
        try {
            inner.createReminder(propertyId, reminder)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun reminderForm(propertyId: String, reminderId: String): ReminderForm =
        try {
            inner.reminderForm(propertyId, reminderId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

}
