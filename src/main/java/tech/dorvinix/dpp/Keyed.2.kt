package tech.dorvinix.dpp

/**
 * Reuses the receiver while its sent item is unchanged; otherwise wraps [sent] with a fresh id
 * from [newId].
 */
fun <T> Keyed<T>?.keyFor(sent: T, newId: () -> String): Keyed<T> =
    if (this?.sent == sent) this else Keyed(sent, newId())
