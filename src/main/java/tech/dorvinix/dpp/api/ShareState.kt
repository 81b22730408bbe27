package tech.dorvinix.dpp.api

/**
 * Жизненный цикл ссылки. Фиксированный справочник, неизвестное
 * значение — [Unknown], не исключение.
 */
enum class ShareState(override val wire: String) : WireEnum {
    Live("live"),
    Revoked("revoked"),
    Expired("expired"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * Any code other than live, revoked or expired, blank included, parses to Unknown.
         */
        fun parse(raw: String): ShareState = parseWire(raw, entries, Unknown)
    }
}
