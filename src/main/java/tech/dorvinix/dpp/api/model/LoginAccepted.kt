/*
 * Serializable reply pairing a request UUID with an expiry timestamp, under the keys request_id
 * and expires_at.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.OffsetDateTime
import java.util.UUID

@Serializable
data class LoginAccepted(
    @SerialName("request_id")
    @Contextual
    val requestId: UUID,
    @SerialName("expires_at")
    @Contextual
    val expiresAt: OffsetDateTime,
) {
    companion object
}
