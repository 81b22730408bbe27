package tech.dorvinix.dpp.confirm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import tech.dorvinix.dpp.ui.kit.Dpp

/**
 * Fixed composable content shared by the confirm screen.
 */
internal object ComposableSingletonsConfirmScreen {
    /**
     * Label shown for the entry that starts a new place.
     */
    val lambda1: @Composable () -> Unit = {
        Text(
            text = "Новое место",
        )
    }

    /**
     * The String argument is ignored; only the size is used, giving a plain subtle-coloured
     * square.
     */
    val lambda2: @Composable (String, Dp) -> Unit = { _, size ->
        Box(
            modifier = Modifier.size(size).background(Dpp.colors.bgSubtle),
        )
    }
}
