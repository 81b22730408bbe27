package tech.dorvinix.dpp

/**
 * A [sent] value together with the key it was sent under, so a retry of the same operation can reuse
 * the key instead of minting a new one.
 */
data class Keyed<T>(val sent: T, val key: String)
