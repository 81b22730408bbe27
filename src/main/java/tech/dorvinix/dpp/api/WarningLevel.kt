package tech.dorvinix.dpp.api

enum class WarningLevel(override val wire: String) : WireEnum {
    Caution("caution"),
    Danger("danger"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * Only caution and danger are recognised; anything else, blank included, is Unknown.
         */
        fun parse(raw: String): WarningLevel = parseWire(raw, entries, Unknown)
    }
}
