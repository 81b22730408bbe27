package tech.dorvinix.dpp.api

/**
 * Состояние напоминания ТО: фиксированный справочник,
 * неизвестное значение — [Unknown], не исключение.
 */
enum class ReminderState(override val wire: String) : WireEnum {
    Overdue("overdue"),
    Soon("soon"),
    Later("later"),
    Hidden("hidden"),
    Done("done"),
    /** Пусто или новый исход сервера — см. ответ целиком. */
    Unknown("");

    companion object {
        /**
         * Exact, case-sensitive match on wire: "Done" or " done" gives Unknown, not Done.
         */
        fun parse(raw: String): ReminderState = parseWire(raw, entries, Unknown)
    }
}
