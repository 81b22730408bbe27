package tech.dorvinix.dpp.profile

import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILES

data class FeedbackState(
    val body: String = "",
    val files: List<FeedbackFile> = emptyList(),
    val error: String? = null,
    val filesError: String? = null,
    val notice: String? = null,
    val sending: Boolean = false,
    val sent: Boolean = false,
) {
    // Every attachment must have finished uploading before the report is sent.
    val ready get() = !sending && files.all { it.id != null }
    /**
     * At most five attachments, counting failed and uploading ones, and none can be added while
     * sending.
     */
    val canAttach get() = !sending && files.size < MAX_FEEDBACK_FILES
}
