package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One document hit in a search result.
 */
@Serializable
public data class SearchDocument(
    @Contextual public val id: UUID,
    public val title: String,
    @SerialName("type_title") public val typeTitle: String,
    public val carrier: SearchCarrier? = null,
)
