/*
 * Draft kinds keyed by wire string. parse passes the raw text, every entry and Unknown to
 * parseWire.
 */
package tech.dorvinix.dpp.api

/** DraftKind — вид черновика. */
enum class DraftKind(override val wire: String) : WireEnum {
    Nameplate("nameplate"),
    Document("document"),
    Schedule("schedule"),
    Failed("failed"),
    Unknown("");

    companion object {
        fun parse(raw: String): DraftKind = parseWire(raw, entries, Unknown)
    }
}
