/*
 * Holds one asked question, the time it was asked, and an answer that may be null.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializing askedAt needs an OffsetDateTime serializer registered in the format's module, and a
 * missing answer decodes as null.
 */
@Serializable
data class AskTurn(
    val question: String,
    @SerialName("asked_at")
    @Contextual
    val askedAt: OffsetDateTime,
    val answer: AskTurnAnswer? = null,
)
