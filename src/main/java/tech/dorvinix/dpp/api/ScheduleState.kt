/*
 * Maps schedule state codes from the server to constants; parse never throws and falls back to
 * Unknown.
 */
package tech.dorvinix.dpp.api

enum class ScheduleState(override val wire: String) : WireEnum {
    Absent("absent"),
    Running("running"),
    Ready("ready"),
    Empty("empty"),
    Applied("applied"),
    Dismissed("dismissed"),
    Failed("failed"),
    Stalled("stalled"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * Unknown is skipped when matching, so an empty or unrecognized code still yields Unknown.
         */
        fun parse(raw: String): ScheduleState = parseWire(raw, entries, Unknown)
    }
}
