package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentLinkCreate
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.api.model.ScheduleApply

// This file is an excerpt of the DppApi class. It holds the calls that link a document,
// read and apply its schedule, and read and create reminders.
// Members used here but declared elsewhere in the class:
//   private val JSON: MediaType
//   private val WAV: MediaType
//   private fun scoped(propertyId: UUID, assetId: UUID?, section: String): String
//   private suspend fun request(method: String, path: String, body: RequestBody? = null, client: OkHttpClient? = null): ByteArray
//   private fun <T> decode(body: ByteArray, serializer: KSerializer<T>): T
class DppApi {
    /**
     * OkHttp rejects a POST with no body, so calls that send no payload pass this shared
     * zero-length body, which has no content type.
     */
    companion object {
        /** Body for POSTs that send no payload. */
        private val EMPTY: RequestBody = ByteArray(0).toRequestBody()
    }

    /**
     * Only the calls that send a JSON body pass this client. The GET calls and extractSchedule
     * leave the client argument unset.
     */
    private val fast: OkHttpClient

    /** Links a document to a property. */
    suspend fun linkDocument(propertyId: UUID, documentId: UUID, link: DocumentLinkCreate): Document =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents/$documentId/link",
                apiJson.encodeToString(DocumentLinkCreate.serializer(), link).toRequestBody(JSON),
                fast,
            ),
            Document.serializer(),
        )

    // ── Maintenance schedules ────────────────────────────────────────────────

    /** Current schedule of a document. */
    suspend fun schedule(propertyId: UUID, documentId: UUID): Wire.Schedule =
        decode(
            request("GET", "properties/$propertyId/documents/$documentId/schedule"),
            Wire.Schedule.serializer(),
        )

    /** Asks the server to extract a schedule from the document. */
    suspend fun extractSchedule(propertyId: UUID, documentId: UUID): Wire.Schedule =
        decode(
            request("POST", "properties/$propertyId/documents/$documentId/schedule/extract", EMPTY),
            Wire.Schedule.serializer(),
        )

    /** Posts the schedule to apply to the document. */
    suspend fun applySchedule(propertyId: UUID, documentId: UUID, apply: ScheduleApply): Wire.Schedule =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents/$documentId/schedule/apply",
                apiJson.encodeToString(ScheduleApply.serializer(), apply).toRequestBody(JSON),
                fast,
            ),
            Wire.Schedule.serializer(),
        )

    // ── Reminders ────────────────────────────────────────────────────────────

    suspend fun reminders(propertyId: UUID, assetId: UUID? = null): Wire.Reminders =
        decode(
            request("GET", scoped(propertyId, assetId, "reminders")),
            Wire.Reminders.serializer(),
        )

    /**
     * The path is built directly rather than through scoped, so unlike reminders() it never
     * carries an asset segment; the URL is always "properties/{propertyId}/reminders".
     */
    suspend fun createReminder(propertyId: UUID, reminder: ReminderCreate): Wire.Reminder =
        decode(
            request(
                "POST",
                "properties/$propertyId/reminders",
                apiJson.encodeToString(ReminderCreate.serializer(), reminder).toRequestBody(JSON),
                fast,
            ),
            Wire.Reminder.serializer(),
        )

}
