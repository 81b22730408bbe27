package tech.dorvinix.dpp.capture

/** Per-file standing while a batch of files works through. */
sealed interface FileState {
    /** Nothing sent yet. */
    data object Waiting : FileState

    /** Failed, kept on the list with the reason. */
    data class Unsent(val text: String) : FileState

    /** Refused, with the reason. */
    data class Rejected(val text: String) : FileState

    /** On the server as [mediaId]; [draftId] is the draft made from it, if any. */
    data class Saved(val mediaId: String, val draftId: String?) : FileState

    /** Being uploaded now. */
    data object Sending : FileState

    /** Uploaded as [mediaId] and waiting for recognition to finish. */
    data class Recognizing(val mediaId: String) : FileState
}
