package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка списка активов.
 */
@Serializable
data class AssetRow(
    @Contextual val id: UUID,
    val title: String,
    val status: String,
    val kind: String? = null,
    @SerialName("kind_title") val kindTitle: String? = null,
    val place: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
