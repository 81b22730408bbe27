/*
 * Immutable serializable value pairing an email address with a confirmable flag.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes both properties under their own names.
 */
@Serializable
data class EmailSuggestion(val email: String, val confirmable: Boolean)
