package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AskSave

object Wire {
    /**
     * Only outcome and sources must be present in the input; absent optional fields decode as
     * null. The outcome getter has no backing field, so it is never serialized.
     */
    @Serializable
    data class AskAnswer(
        @SerialName("outcome") val rawOutcome: String,
        val sources: List<AskSource>,
        val answer: String? = null,
        val unclear: String? = null,
        val hint: String? = null,
        val scope: String? = null,
        val warning: AskWarning? = null,
        val save: AskSave? = null,
    ) {
        // Parsed form of the raw outcome string sent on the wire
        val outcome: AskOutcome get() = AskOutcome.parse(rawOutcome)
    }
}
