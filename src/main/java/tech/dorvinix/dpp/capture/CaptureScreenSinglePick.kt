/*
 * Resolves one URI on the IO dispatcher, then passes the result to the view model's pick back in
 * the caller's context.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CaptureScreenSinglePick(
    private val viewModel: CaptureViewModel,
    private val resolver: ContentResolver?,
    private val uri: Uri
) {

    suspend operator fun invoke() = viewModel.pick(withContext(Dispatchers.IO) { CaptureScreenSinglePicked(resolver, uri)() })
}
