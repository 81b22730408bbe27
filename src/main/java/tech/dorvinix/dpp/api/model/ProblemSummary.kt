package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A problem summary. [outcome], [answered] and [sources] are always present; every other field is
 * optional and defaults to null.
 */
@Serializable
data class ProblemSummary(
    val outcome: Outcome,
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
     * Serialization uses each constant's name, not [value]. The names match those strings, so
     * renaming a constant changes the encoded string and breaks decoding of existing payloads.
     */
    @Serializable
    enum class Outcome(val value: String) {
        summarized("summarized"),
        hazard("hazard"),
        no_data("no_data"),
        unavailable("unavailable"),
    }
}
