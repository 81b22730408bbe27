package tech.dorvinix.dpp.api

enum class ProblemOutcome(override val wire: String) : WireEnum {
    Summarized("summarized"),
    Hazard("hazard"),
    NoData("no_data"),
    Unavailable("unavailable"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * Codes must match exactly, case included; any other string, blank included, gives
         * Unknown.
         */
        fun parse(raw: String): ProblemOutcome = parseWire(raw, entries, Unknown)
    }
}
