/*
 * Shows a screen saying this app version is no longer supported, with a download button that hands
 * the url to openDownload.
 */
package tech.dorvinix.dpp.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.update.openDownload

@Composable
fun UpgradeScreen(url: String?) {
    val context = LocalContext.current
    KitScreen(Header(title = "Нужна новая версия", lead = "Эта версия приложения больше не поддерживается. Установите новую, чтобы продолжить.")) {
        // With a null url the screen shows only the header and offers no action.
        if (url != null) {
            PrimaryButton("Скачать", { openDownload(context, url) })
        }
    }
}
