package tech.dorvinix.dpp.confirm

import androidx.compose.runtime.Composable
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.ui.kit.DppSize

internal object ComposableSingletonsDraftPhoto {
    /**
     * Thumbnail in its loading state; the retry callback does nothing.
     */
    val lambda1: @Composable () -> Unit = {
        DraftPhotoContent(
            preview = Load.Loading,
            size = DppSize.thumbLg,
            onRetry = {},
        )
    }

    /**
     * Thumbnail in its failed state with a fixed message; retry does nothing here.
     */
    val lambda2: @Composable () -> Unit = {
        DraftPhotoContent(
            preview = Load.Failed(
                message = "Снимок не загрузился.",
            ),
            size = DppSize.thumbLg,
            onRetry = {},
        )
    }
}
