package tech.dorvinix.dpp.home

import tech.dorvinix.dpp.api.Wire

/**
 * The digest body split into the entries shown above, the optional primary entry,
 * and the remaining entries.
 */
data class DigestLayout(
    val above: List<Wire.DigestEntry>,
    val primary: Wire.DigestEntry?,
    val entries: List<Wire.DigestEntry>,
)
