package tech.dorvinix.dpp.api

/**
 * Outcome flag on an Ask response.
 *
 * Fail-soft parsing: an outcome this client doesn't know about maps to
 * [Unknown].
 */
enum class AskOutcome(override val wire: String) : WireEnum {
    Answered("answered"),
    Hazard("hazard"),
    NoData("no_data"),
    Unavailable("unavailable"),
    Unknown("");

    companion object {
        /**
         * Returns Unknown instead of throwing, so a new server outcome doesn't break decoding.
         */
        fun parse(raw: String): AskOutcome =
            parseWire(raw, AskOutcome.entries, Unknown)
    }
}
