package tech.dorvinix.dpp.capture

/** State of the recognise flow, as presented by the screen. */
sealed interface RecognizeState {
    /**
     * Idle carries no file; every other state names the file it concerns.
     */
    data object Idle : RecognizeState

    /** The file is on the server as [mediaId] and being recognised. */
    data class Recognizing(val name: String, val mediaId: String) : RecognizeState

    data class Sending(val name: String) : RecognizeState

    /**
     * A null draftId still counts as Done rather than Failed.
     */
    data class Done(val name: String, val draftId: String?) : RecognizeState

    /**
     * @param mediaId the server-side media, if the file got uploaded before the failure.
     */
    data class Failed(
        val name: String,
        val text: String,
        val canRetry: Boolean,
        val mediaId: String? = null
    ) : RecognizeState
}
