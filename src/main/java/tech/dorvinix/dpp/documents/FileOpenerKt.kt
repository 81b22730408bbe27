@file:JvmName("FileOpenerKt")

package tech.dorvinix.dpp.documents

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
