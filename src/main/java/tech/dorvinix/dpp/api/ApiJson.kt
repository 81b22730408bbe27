package tech.dorvinix.dpp.api

import kotlinx.serialization.json.Json

/**
 * Tolerant JSON configuration for the API: unknown fields are ignored and
 * explicit nulls are dropped.
 */
val apiJson: Json = Json {
    // Only through this module can contextual OffsetDateTime and UUID fields be decoded.
    serializersModule = apiSerializersModule
    ignoreUnknownKeys = true
    explicitNulls = false
}
