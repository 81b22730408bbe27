package tech.dorvinix.dpp.asset

/** A linked manual: its [link] with the optional [host] and [url]. */
data class ManualSource(
    val link: String,
    val host: String?,
    val url: String?,
)
