package tech.dorvinix.dpp.share

/** Values entered in the share-config form. */
data class ShareFields(
    val blocks: Set<String> = emptySet(),
    val question: String = "",
    val ttlDays: Int = 0,
)
