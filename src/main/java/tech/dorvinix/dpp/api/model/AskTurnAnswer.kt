/*
 * Carries one ask turn's answer: an outcome, answer lines with a truncation flag, sources, a
 * creation time, and optional extras; the two snake_case fields need contextual serializers for
 * time and UUID.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskTurnAnswer(
    val outcome: Outcome,
    val lines: List<AskLine>,
    val truncated: Boolean,
    val sources: List<AskSource>,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    val unclear: String? = null,
    val warning: AskWarning? = null,
    val save: AskSave? = null,
    @SerialName("saved_note_id") @Contextual val savedNoteId: UUID? = null,
    val help: AskHelp? = null,
) {
    /**
     * kotlinx.serialization writes these by constant name, not by value; the two match for every
     * constant here.
     */
    @Serializable
    enum class Outcome(val value: String) {
        answered("answered"),
        unclear("unclear"),
        no_data("no_data"),
        hazard("hazard"),
        unavailable("unavailable");

    }
}
