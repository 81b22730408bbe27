package tech.dorvinix.dpp.api

/**
 * Outcome of a single Ask turn.
 * Fail-soft: unknown values map to [Unknown].
 */
enum class AskTurnOutcome(override val wire: String) : WireEnum {
    Answered("answered"),
    /**
     * Unclear exists only here; AskOutcome has no matching entry.
     */
    Unclear("unclear"),
    NoData("no_data"),
    Hazard("hazard"),
    Unavailable("unavailable"),
    Unknown("");

    companion object {
        fun parse(raw: String): AskTurnOutcome =
            parseWire(raw, AskTurnOutcome.entries, Unknown)
    }
}
