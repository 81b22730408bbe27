/*
 * Pairs a session token with its expiry, read from key expires_at.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless an OffsetDateTime contextual serializer is registered.
 */
@Serializable
data class Session(
    val token: String,
    @SerialName("expires_at") @Contextual val expiresAt: OffsetDateTime,
)
