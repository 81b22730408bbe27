package tech.dorvinix.dpp.share

/** Hands a text payload on to be shared. */
fun interface Sharer {
    /** Share [text]. */
    fun share(text: String)
}
