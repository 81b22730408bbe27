package tech.dorvinix.dpp.api

/**
 * DocOrigin — происхождение документа: uploaded = файл загружен,
 * found = документ найден. Незнакомое значение разбирается в Unknown.
 */
enum class DocOrigin(override val wire: String) : WireEnum {
    Uploaded("uploaded"),
    Found("found"),
    /**
     * Fallback for parse, so an origin this build lacks still reads.
     */
    Unknown("");

    companion object {
        fun parse(raw: String): DocOrigin = parseWire(raw, entries, Unknown)
    }
}
