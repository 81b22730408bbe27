package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/**
 * Search result without documents, carrying the question and a pending count.
 */
@Serializable
public data class SearchEmpty(
    public val question: String,
    public val pending: Int,
)
