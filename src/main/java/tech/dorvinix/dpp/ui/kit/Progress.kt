package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay

/** Default delay before showing a busy indicator. */
const val PROGRESS_DELAY_MILLIS: Long = 300

/**
 * `<Progress>` — in-progress row. The indeterminate spinner and its label are
 * treated as one unit and **delayed by [PROGRESS_DELAY_MILLIS]**. The row is a
 * polite live region. In inspection mode, or with a non-positive delay, it is
 * shown immediately.
 */
@Composable
fun Progress(
    text: String,
    modifier: Modifier = Modifier,
    delayMillis: Long = PROGRESS_DELAY_MILLIS,
) {
    val previewing = LocalInspectionMode.current
    // Starts visible in previews and for a non-positive delay, so the first frame already shows
    // the row. Static previews may never run the effect below.
    var show by remember { mutableStateOf(previewing || delayMillis <= 0) }
    // Keyed on Unit, so the timer runs once per entry into composition. A later change to
    // delayMillis does not restart it.
    LaunchedEffect(Unit) {
        delay(delayMillis)
        show = true
    }
    // Nothing is emitted until the delay passes, so the polite live region appears together with
    // its label.
    if (!show) return
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(DppSize.spinner),
            color = Dpp.colors.brand,
            strokeWidth = DppSize.spinnerStroke,
        )
        Text(
            text = text,
            color = Dpp.colors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
