/*
 * Supplies a pause-or-dispose result whose callback runs no code when the lifecycle pauses or the
 * effect is disposed.
 */
package tech.dorvinix.dpp.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class AppRootPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
