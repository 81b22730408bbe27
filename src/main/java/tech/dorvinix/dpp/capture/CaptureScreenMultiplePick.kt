/*
 * Resolves every picked URI on the IO dispatcher, then hands the results back in the caller's
 * context. Exactly one result goes to the capture view model's pick, and any other count goes to
 * the upload pack.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CaptureScreenMultiplePick(
    private val viewModel: CaptureViewModel,
    private val pack: UploadViewModel?,
    private val uris: List<Uri>,
    private val resolver: ContentResolver?
) {

    suspend operator fun invoke() {
        val pickedList = withContext(Dispatchers.IO) { CaptureScreenMultiplePicked(uris, resolver)() }
        // A count of zero also reaches the else branch, and a null pack drops the results.
        when (pickedList.size) {
            1 -> viewModel.pick(pickedList.single())
            else -> pack?.pick(pickedList)
        }
    }
}
