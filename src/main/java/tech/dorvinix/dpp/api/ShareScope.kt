package tech.dorvinix.dpp.api

/**
 * Чем именно поделились.
 * Фиксированный справочник, неизвестное значение — [Unknown], не исключение.
 */
enum class ShareScope(override val wire: String) : WireEnum {
    Incident("incident"),
    Asset("asset"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * An unrecognised scope becomes Unknown, so callers must handle it alongside Incident and
         * Asset.
         */
        fun parse(raw: String): ShareScope = parseWire(raw, entries, Unknown)
    }
}
