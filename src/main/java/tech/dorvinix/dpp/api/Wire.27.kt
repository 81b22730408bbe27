package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.ProblemRecord

// Wire-format models for the API.
object Wire {

    /**
     * Only outcome, answered and sources must be present in the payload. Every other field falls
     * back to null when omitted.
     */
    @Serializable
    data class ProblemSummary(
        @SerialName("outcome") val rawOutcome: String,
        val answered: Boolean,
        val sources: List<AskSource>,
        val text: String? = null,
        val known: List<String>? = null,
        val source: List<String>? = null,
        val unclear: List<String>? = null,
        val hypothesis: String? = null,
        @SerialName("next_step") val nextStep: String? = null,
        val question: String? = null,
        val hazard: AskWarning? = null,
        val record: ProblemRecord? = null,
        val help: AskHelp? = null,
        val candidates: List<ProblemCandidate>? = null,
    ) {
        /**
         * Computed from rawOutcome on every read and has no backing field, so it is never
         * serialized. The JSON "outcome" string stays in rawOutcome.
         */
        val outcome: ProblemOutcome get() = ProblemOutcome.parse(rawOutcome)
    }
}
