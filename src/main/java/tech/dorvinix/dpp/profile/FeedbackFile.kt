package tech.dorvinix.dpp.profile

/** An attachment to a feedback report. */
data class FeedbackFile(
    val key: Int,
    val name: String,
    val id: String? = null,
    /** Set when the upload failed. A file is still uploading while both it and
     *  [id] are null. */
    val error: String? = null,
) {
    /**
     * A failed file is no longer uploading, but without an id it still keeps ready false.
     */
    val uploading get() = id == null && error == null
}
