package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/** One line of an ask answer. */
@Serializable
data class AskLine(
    val text: String,
)
