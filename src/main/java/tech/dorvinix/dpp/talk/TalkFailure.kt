/*
 * Describes a failure to show: title, question and retry flag, plus a wait in seconds (zero by
 * default) and optional extras.
 */
package tech.dorvinix.dpp.talk

data class TalkFailure(
    val title: String,
    val question: String,
    val canRetry: Boolean,
    val waitSeconds: Int = 0,
    val mediaId: String? = null,
    val pending: Boolean = false,
    val pick: ProblemPick? = null,
)
