package tech.dorvinix.dpp.api

import java.time.OffsetDateTime

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Backend ↔️ client DTOs.
 */
object Wire {

    /**
     * One turn of an ask exchange. [answer] is optional and omitted from the wire when null.
     */
    @Serializable
    data class AskTurn(
        val question: String,
        @SerialName("asked_at") @Contextual val askedAt: OffsetDateTime,
        val answer: AskTurnAnswer? = null,
    )
}
