package tech.dorvinix.dpp.share

/** The field keys the share form knows. */
internal val KNOWN_FIELDS = setOf(ShareField.BLOCKS, ShareField.TTL, ShareField.QUESTION)
