/*
 * Media states keyed by wire string. parse delegates to parseWire, passing Unknown and every
 * entry.
 */
package tech.dorvinix.dpp.api

enum class MediaState(override val wire: String) : WireEnum {
    Pending("pending"),
    Ready("ready"),
    Failed("failed"),
    Unknown("");

    companion object {
        fun parse(raw: String): MediaState = parseWire(raw, entries, Unknown)
    }
}
