package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Данные для создания объекта (обязательны title, kind).
 */
@Serializable
data class PropertyCreate(
    val title: String,
    val kind: String,
    val address: String? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
