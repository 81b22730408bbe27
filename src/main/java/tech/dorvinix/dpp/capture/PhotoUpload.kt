package tech.dorvinix.dpp.capture

/** Outcome of one photo upload. */
sealed interface PhotoUpload {
    /** Landed on the server; [mediaId] is the media id of the uploaded file. */
    data class Done(val mediaId: String) : PhotoUpload

    /** Refused, with the text to show. */
    data class Refused(val error: String) : PhotoUpload
}
