package tech.dorvinix.dpp.api

/** Полосы поля: Prefill, Highlight, Empty; незнакомое значение — Unknown. */
enum class FieldBand(override val wire: String) : WireEnum {
    /**
     * Wire values are the lowercase names.
     */
    Prefill("prefill"),
    Highlight("highlight"),
    Empty("empty"),
    /**
     * Fallback for parse when the band is not listed.
     */
    Unknown("");

    companion object {
        fun parse(raw: String): FieldBand = parseWire(raw, entries, Unknown)
    }
}
