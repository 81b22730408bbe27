package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/** The «Что поможет» block: how many recognised records still wait for a check. */
@Serializable
data class AskHelp(
    val pending: Int = 0,
)
