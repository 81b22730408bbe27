package tech.dorvinix.dpp.api

/** Признак совпадения при склейке: по серийному номеру или по сходству. */
enum class MergeMatch(override val wire: String) : WireEnum {
    /**
     * Wire values are the lowercase names.
     */
    Serial("serial"),
    Similar("similar"),
    /**
     * Fallback for parse.
     */
    Unknown("");

    companion object {
        fun parse(raw: String): MergeMatch = parseWire(raw, entries, Unknown)
    }
}
