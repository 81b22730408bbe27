package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.api.model.Note
import tech.dorvinix.dpp.api.model.NoteCreate

// Wrappers that forward document and note calls to the inner client and report
// session or upgrade failures to the fatal handler before rethrowing them.
class GuardedClient(
    private val inner: DppClient,
    private val fatal: FatalFailures,
) : DppClient {

    /**
     * Only these two ApiFailure kinds are caught and reported. Any other failure from inner
     * reaches the caller unchanged and without a report. The annotation declares the two types for
     * non-Kotlin callers, since Kotlin does not check them.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createNote(propertyId: String, note: NoteCreate): Note =
        try {
            inner.createNote(propertyId, note)
        } catch (e: ApiFailure.SessionExpired) {
            // The report comes before the rethrow, so the fatal handler is told even if the caller
            // catches the failure and ignores it.
            fatal.report(e)
            // Rethrowing the same instance keeps the caller's own error handling and stack trace
            // as they would be without this wrapper.
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    /**
     * The return type is inferred from inner.deleteNote, because both catch branches end in throw.
     */
    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteNote(propertyId: String, noteId: String) = try {
        inner.deleteNote(propertyId, noteId)
    } catch (e: ApiFailure.SessionExpired) {
        fatal.report(e)
        throw e
    } catch (e: ApiFailure.UpgradeRequired) {
        fatal.report(e)
        throw e
    }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun documents(propertyId: String, assetId: String): Documents =
        try {
            inner.documents(propertyId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun createDocument(propertyId: String, document: DocumentCreate): Document =
        try {
            inner.createDocument(propertyId, document)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun deleteDocument(propertyId: String, documentId: String) =
        try {
            inner.deleteDocument(propertyId, documentId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

    @Throws(ApiFailure.SessionExpired::class, ApiFailure.UpgradeRequired::class)
    override suspend fun linkDocument(propertyId: String, documentId: String, assetId: String): Document =
        try {
            inner.linkDocument(propertyId, documentId, assetId)
        } catch (e: ApiFailure.SessionExpired) {
            fatal.report(e)
            throw e
        } catch (e: ApiFailure.UpgradeRequired) {
            fatal.report(e)
            throw e
        }

}
