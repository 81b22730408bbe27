package tech.dorvinix.dpp.documents

/**
 * Hands downloaded file bytes to an external viewer. [mime] is the file's type
 * (e.g. "application/pdf"). Returns whether the file was opened.
 */
interface FileOpener {
    /**
     * Suspends until the hand-off is done; false means the file was not opened.
     */
    suspend fun open(key: String, name: String, bytes: ByteArray, mime: String): Boolean
}
