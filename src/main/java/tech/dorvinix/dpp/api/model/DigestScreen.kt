package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.Wire.DigestEntry

/**
 * Reads wire key "entries"; eyebrow, lead and note may be absent.
 */
@Serializable
data class DigestScreen(
    val title: String,
    @SerialName("entries") val entries: List<DigestEntry>,
    val eyebrow: String? = null,
    val lead: String? = null,
    val note: String? = null,
)
