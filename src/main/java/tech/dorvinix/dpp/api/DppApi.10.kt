package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.Note
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.api.model.Notes

/**
 * Two clients are held so calls can pick one. parseIncident is the only call here that passes
 * slow. The create calls pass fast explicitly. The rest leave the choice to request.
 */
class DppApi(
    private val fast: OkHttpClient,
    private val slow: OkHttpClient,
) {

    /**
     * Any response body is discarded, so callers get no result back from a delete.
     */
    suspend fun deleteIncident(propertyId: UUID, incidentId: UUID) {
        request("DELETE", "properties/$propertyId/incidents/$incidentId")
    }

    /** Asks the server to parse an incident; this call goes through the slow client. */
    suspend fun parseIncident(propertyId: UUID, parse: IncidentParse): Wire.IncidentParsed =
        decode(
            request(
                "POST",
                "properties/$propertyId/incidents/parse",
                apiJson.encodeToString(IncidentParse.serializer(), parse).toRequestBody(JSON),
                slow,
            ),
            Wire.IncidentParsed.serializer(),
        )

    // ---- Notes ----

    suspend fun notes(propertyId: UUID, assetId: UUID? = null): Notes =
        decode(request("GET", scoped(propertyId, assetId, "notes")), Notes.serializer())

    /**
     * The returned Note is decoded from the server's response, not copied from the NoteCreate that
     * was sent.
     */
    suspend fun createNote(propertyId: UUID, note: NoteCreate): Note =
        decode(
            request(
                "POST",
                "properties/$propertyId/notes",
                apiJson.encodeToString(NoteCreate.serializer(), note).toRequestBody(JSON),
                fast,
            ),
            Note.serializer(),
        )

    suspend fun deleteNote(propertyId: UUID, noteId: UUID) {
        request("DELETE", "properties/$propertyId/notes/$noteId")
    }

    // ---- Documents ----

    suspend fun documents(propertyId: UUID, assetId: UUID? = null): Documents =
        decode(request("GET", scoped(propertyId, assetId, "documents")), Documents.serializer())

    /**
     * The returned Document is decoded from the response, as in createNote.
     */
    suspend fun createDocument(propertyId: UUID, document: DocumentCreate): Document =
        decode(
            request(
                "POST",
                "properties/$propertyId/documents",
                apiJson.encodeToString(DocumentCreate.serializer(), document).toRequestBody(JSON),
                fast,
            ),
            Document.serializer(),
        )

    suspend fun deleteDocument(propertyId: UUID, documentId: UUID) {
        request("DELETE", "properties/$propertyId/documents/$documentId")
    }
}
