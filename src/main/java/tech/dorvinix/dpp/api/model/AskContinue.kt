package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/** A follow-up question in an existing ask thread. */
@Serializable
data class AskContinue(
    val question: String,
)
