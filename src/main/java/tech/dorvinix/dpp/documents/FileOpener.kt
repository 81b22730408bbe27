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

/**
 * Path separators and other characters that common file systems reject in names.
 */
private const val FORBIDDEN = "/\\:*?\"<>|"
private const val MAX_NAME = 80
private const val UNTITLED = "Документ"

/** Derives a save/open filename from a document title: strips forbidden/control chars, trims
 *  whitespace and leading/trailing dots, caps the length, and falls back to a generic name when
 *  nothing remains. */
fun fileName(title: String): String {
    val cleaned = title.filter { it !in FORBIDDEN && !it.isISOControl() }
    // Cutting at 80 characters can end on whitespace, so trimEnd runs after take.
    val trimmed = cleaned.trim { it.isWhitespace() || it == '.' }.take(MAX_NAME).trimEnd()
    return trimmed.ifEmpty { UNTITLED }
}
