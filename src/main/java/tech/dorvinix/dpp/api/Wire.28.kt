package tech.dorvinix.dpp.api

import kotlinx.serialization.Serializable

// This file shows part of the object Wire: the serializable PropertyDigest class, which groups three
// DigestScreen values (home, memory, add). The rest of Wire lies in other parts.
// Listed members used here:
//   class DigestScreen
@Suppress("unused")
object Wire {

    /**
     * Property names are the serialized keys, so renaming home, memory or add changes the wire
     * format.
     */
    @Serializable
    data class PropertyDigest(
        val home: DigestScreen,
        val memory: DigestScreen,
        val add: DigestScreen,
    )

}
