/*
 * Formats version text and shows a notice about an available update. bannerRelease returns the
 * release only when the state's banner flag is on, so a null result means the caller should not
 * show UpdateBanner. The banner does not open anything on its own: both of its buttons call back
 * to the caller through onUpdate and onDismiss. openDownload starts a view intent for a URL and
 * drops the case where no activity can handle it.
 */
package tech.dorvinix.dpp.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tech.dorvinix.dpp.api.AppRelease
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * For example, versionLine("0.3.2", 14) gives "Версия 0.3.2 (14)".
 */
fun versionLine(name: String, code: Long) = "Версия $name ($code)"

fun availableLine(release: AppRelease) = "Доступна версия ${release.versionName}"

/** Релиз для баннера, если он есть и [UpdateState.banner] включён. */
fun UpdateState.bannerRelease(): AppRelease? = available?.takeIf { banner }

/** Открывает ссылку на загрузку; без подходящего обработчика переход просто не происходит. */
fun openDownload(context: Context, url: String) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity reaches the
    // caller.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // ссылка ведёт в ничего — тихо не делаем
    }
}

/** Баннер о доступном обновлении с кнопками обновления и скрытия. */
@Composable
fun UpdateBanner(release: AppRelease, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    Block(tone = BlockTone.Subtle) {
        // Only versionName is shown; versionCode and downloadUrl are not rendered here.
        Text(availableLine(release), style = MaterialTheme.typography.bodyLarge)
        // The button only calls onUpdate, so the caller decides what happens, such as opening the
        // download.
        SecondaryButton("Обновить", onUpdate)
        LinkButton("Скрыть", onDismiss)
    }
}

@KitPreviews
@Composable
private fun UpdateBannerPreview() {
    // dark = false fixes the light palette, so the preview does not follow the device theme.
    DppTheme(dark = false) {
        // The background and padding put a screen surface around the banner, so the Subtle block
        // can be seen against it.
        Column(
            modifier = Modifier
                .background(Dpp.colors.background)
                .padding(DppSpace.s4),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
        ) {
            UpdateBanner(
                release = AppRelease(
                    versionName = "0.3.2",
                    versionCode = 14,
                    downloadUrl = "https://updates.example/app/dpp-0.3.2.apk",
                ),
                onUpdate = {},
                onDismiss = {},
            )
        }
    }
}
