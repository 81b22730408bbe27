package tech.dorvinix.dpp.capture

/**
 * The lifecycle of a capture. Uploading = file bytes → server. Polling = mediaId
 * exists, the server is still working on it.
 *
 * Repeated offline poll failures make a capture [Stalled]; the server's parked status makes
 * it [Parked].
 * [Ready] can carry a non-null [failure] describing what went wrong.
 */
sealed interface CaptureState {
    /** No capture in progress. */
    data object Idle : CaptureState

    /** Bytes are being sent to the server. */
    data object Uploading : CaptureState

    /** The server acknowledged intake (a mediaId exists) and the flow has reached its
     * terminal state: problem photos end here. */
    data class Attached(val mediaId: String) : CaptureState

    /** Waiting for enrichment + the compose draft. */
    data class Polling(val mediaId: String, val duplicate: Boolean) : CaptureState

    /**
     * The draft step has finished. [draftId] is the composed draft, if any; [failure] is an
     * error message when something went wrong, otherwise null.
     */
    data class Ready(
        val mediaId: String,
        val duplicate: Boolean,
        val draftId: String?,
        val failure: String? = null,
    ) : CaptureState

    /** The capture exceeded its client-side wait budget. */
    data class Stalled(val mediaId: String, val duplicate: Boolean) : CaptureState

    /** Handed off to be finished outside the client's own polling. */
    data class Parked(val mediaId: String, val duplicate: Boolean) : CaptureState

    /**
     * No draft. [mediaId] is set when the server accepted the media but the pipeline didn't
     * finish; [canRetry] tells whether the capture may be retried.
     */
    data class Failed(
        val title: String,
        val canRetry: Boolean,
        val mediaId: String? = null,
        val duplicate: Boolean = false,
    ) : CaptureState
}
