package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.AskLine
import tech.dorvinix.dpp.api.model.AskSave

/**
 * Groups the serializable types that mirror the JSON payload shape, keeping those field names
 * apart from the model classes.
 */
internal object Wire {
    /**
     * Fields without defaults must be present when decoding; the nullable ones may be absent.
     * Decoding created_at needs a contextual OffsetDateTime serializer registered in the format's
     * module.
     */
    @Serializable
    internal data class AskTurnAnswer(
        @SerialName("outcome")          val rawOutcome: String,
        val lines:                       List<AskLine>,
        val truncated:                   Boolean,
        val sources:                     List<Wire.AskSource>,
        @SerialName("created_at")       @Contextual val createdAt: OffsetDateTime,
        val unclear:                     String?        = null,
        val warning:                     Wire.AskWarning? = null,
        val save:                        AskSave?       = null,
        @SerialName("saved_note_id")    val savedNoteId: String? = null,
        val help:                        AskHelp?       = null,
    ) {
        // Parsed form of the raw outcome string; not serialized.
        val outcome: AskTurnOutcome get() = AskTurnOutcome.parse(rawOutcome)
    }

}
