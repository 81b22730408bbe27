/*
 * Maps digest tones to wire strings and parses them through parseWire, passing Unknown along.
 */
package tech.dorvinix.dpp.api

enum class DigestTone(override val wire: String) : WireEnum {
    Plain("plain"),
    Attention("attention"),
    Primary("primary"),
    Unknown("");

    companion object {
        fun parse(raw: String): DigestTone = parseWire(raw, entries, Unknown)
    }
}
