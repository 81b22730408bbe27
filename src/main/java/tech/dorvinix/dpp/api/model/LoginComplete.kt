/*
 * Serializable login payload: a UUID under key request_id, which needs a registered contextual
 * serializer, plus a code string.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginComplete(
    @SerialName("request_id")
    @Contextual
    val requestId: UUID,
    val code: String
)
