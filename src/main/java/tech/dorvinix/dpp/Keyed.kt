package tech.dorvinix.dpp

/**
 * A [sent] value together with the key it was sent under, so a retry of the same operation can reuse
 * the key instead of minting a new one.
 */
data class Keyed<T>(val sent: T, val key: String)

/**
 * Reuses the receiver while its sent item is unchanged; otherwise wraps [sent] with a fresh id
 * from [newId].
 */
fun <T> Keyed<T>?.keyFor(sent: T, newId: () -> String): Keyed<T> =
    if (this?.sent == sent) this else Keyed(sent, newId())
