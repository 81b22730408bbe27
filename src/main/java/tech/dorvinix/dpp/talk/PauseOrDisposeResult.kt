package tech.dorvinix.dpp.talk

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause/dispose result of the talk screen's resume/pause effect; it does nothing. */
class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Pause and dispose both land here, so nothing started on resume is stopped.
     */
    override fun runPauseOrOnDisposeEffect() = Unit
}
