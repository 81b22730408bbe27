/*
 * Writes the given bytes to a cache file and asks the system to open it in another app. The file
 * lands in a subfolder named by key, with an extension taken from the MIME type. A FileProvider
 * URI is then sent in an ACTION_VIEW intent with read access. The result is false when no app can
 * handle the type.
 */
package tech.dorvinix.dpp.documents

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

class SystemFileOpener(private val context: Context) : FileOpener {
    override suspend fun open(key: String, name: String, bytes: ByteArray, mime: String): Boolean {
        // For example, "application/pdf" gives ".pdf", and an unmapped type gives no extension.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { ".$it" }.orEmpty()
        val file = withContext(Dispatchers.IO) {
            // A fresh write replaces any earlier file of the same name under the same key.
            File(context.cacheDir, DIR).resolve(key).run {
                mkdirs()
                resolve(fileName(name) + ext).apply { writeBytes(bytes) }
            }
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + AUTHORITY_SUFFIX, file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private companion object {
        const val DIR = "documents"
        const val AUTHORITY_SUFFIX = ".files"
    }
}
