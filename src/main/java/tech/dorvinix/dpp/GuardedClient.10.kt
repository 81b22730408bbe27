package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.Notes

/**
 * Routes fatal API outcomes (`SessionExpired`, `UpgradeRequired`)
 * to the [FatalFailures] seam and rethrows them. Non-fatal
 * failures propagate untouched.
 */
internal class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    override suspend fun incidents(propertyId: String, assetId: String): Wire.Incidents =
        try {
            // Only the two fatal types are caught; any other failure, including coroutine
            // cancellation, leaves this method untouched.
            inner.incidents(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            // The report happens before the rethrow, so the seam sees the failure even when a
            // caller catches it and carries on.
            fatal.report(expired)
            // Rethrowing the same instance keeps the caller's handling and stack trace unchanged;
            // a fatal outcome is never turned into a return value.
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun createIncident(propertyId: String, incident: IncidentCreate): Wire.IncidentRecorded =
        try {
            inner.createIncident(propertyId, incident)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun resolveIncident(
        propertyId: String,
        incidentId: String,
        resolve: IncidentResolve,
    ): Wire.Incident =
        try {
            inner.resolveIncident(propertyId, incidentId, resolve)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    /**
     * Block body because the call returns Unit; the same report-then-rethrow rule holds for every
     * method here.
     */
    override suspend fun deleteIncident(propertyId: String, incidentId: String) {
        try {
            inner.deleteIncident(propertyId, incidentId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }
    }

    override suspend fun parseIncident(propertyId: String, parse: IncidentParse): Wire.IncidentParsed =
        try {
            inner.parseIncident(propertyId, parse)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

    override suspend fun notes(propertyId: String, assetId: String): Notes =
        try {
            inner.notes(propertyId, assetId)
        } catch (expired: ApiFailure.SessionExpired) {
            fatal.report(expired)
            throw expired
        } catch (required: ApiFailure.UpgradeRequired) {
            fatal.report(required)
            throw required
        }

}
