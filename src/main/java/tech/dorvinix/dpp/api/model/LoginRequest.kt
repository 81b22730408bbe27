/*
 * Serializable login payload with a required email; invite and confirm_email are optional and
 * default to null.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val invite: String? = null,
    @SerialName("confirm_email")
    val confirmEmail: Boolean? = null,
)
