package tech.dorvinix.dpp.share

/** Keys of the share-config form fields. */
internal object ShareField {
    /**
     * Values must stay distinct: they key the errors map and KNOWN_FIELDS.
     */
    const val BLOCKS: String = "share_blocks"
    const val QUESTION: String = "share_question"
    const val TTL: String = "share_ttl"
}
