/*
 * Summarises a batch of uploads: counts, the draft ids of saved files, whether the batch has
 * settled, and a progress line.
 */
package tech.dorvinix.dpp.capture

data class UploadState(
    val files: List<UploadFile> = emptyList(),
    /** Number of parked files. */
    val parked: Int = 0,
) {
    val total: Int get() = files.size

    /** Recognising counts too: the bytes are already on the server. */
    val saved: Int get() = files.count { it.state is FileState.Recognizing || it.state is FileState.Saved }

    val drafts: List<String>
        get() = files.mapNotNull { (it.state as? FileState.Saved)?.draftId }

    /**
     * An empty list is never done; any Waiting, Sending or Recognizing file keeps it open.
     */
    val done: Boolean get() = files.isNotEmpty() && files.none {
        it.state == FileState.Waiting
            || it.state == FileState.Sending
            || it.state is FileState.Recognizing
    }

    /**
     * For example, 2 saved of 3 reads as a partial count, and 3 of 3 as a plain total.
     */
    val summary: String
        get() = if (saved < total) "Сохранено $saved из $total" else "Сохранено $saved фото"
}
