/*
 * Precision levels (day, month, year) keyed by wire string, parsed via parseWire.
 */
package tech.dorvinix.dpp.api

enum class Precision(override val wire: String) : WireEnum {
    Day("day"),
    Month("month"),
    Year("year"),
    Unknown("");

    companion object {
        fun parse(raw: String): Precision = parseWire(raw, entries, Unknown)
    }
}
