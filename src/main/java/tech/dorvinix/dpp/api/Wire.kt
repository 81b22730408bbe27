package tech.dorvinix.dpp.api

/** Единый разбор: неизвестный код — [unknown], пустой — тоже (равенство с ""). */
internal fun <E : WireEnum> parseWire(raw: String, entries: List<E>, unknown: E): E =
    entries.firstOrNull { it != unknown && it.wire == raw } ?: unknown
