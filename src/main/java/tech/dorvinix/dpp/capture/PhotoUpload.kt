package tech.dorvinix.dpp.capture

import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.UploadBody

/** Outcome of one photo upload. */
sealed interface PhotoUpload {
    /** Landed on the server; [mediaId] is the media id of the uploaded file. */
    data class Done(val mediaId: String) : PhotoUpload

    /** Refused, with the text to show. */
    data class Refused(val error: String) : PhotoUpload
}

/** Put one file on the server as a photo of [propertyId], without a draft.
 *
 *  Files over 25 MiB are refused before any network call. An [ApiFailure] becomes
 *  [PhotoUpload.Refused] with the server's word on the file, its detail, or the shown text. */
internal suspend fun DppClient.uploadPhoto(
    propertyId: String,
    body: UploadBody,
): PhotoUpload {
    // Too-big decides before any network.
    if (body.length > MAX_FILE_BYTES) return PhotoUpload.Refused(UploadViewModel.TOO_BIG)

    // Only ApiFailure becomes Refused; any other exception reaches the caller.
    return try {
        PhotoUpload.Done(
            uploadMedia(
                propertyId = propertyId,
                purpose = Purpose.Photo,
                body = body,
            ).id.toString(),
        )
    } catch (problem: ApiFailure) {
        // The server's error on the file field wins over its general detail; the shown text is the
        // last resort.
        PhotoUpload.Refused(problem.fields["file"] ?: problem.detail ?: problem.shownText())
    }
}
