package tech.dorvinix.dpp.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** A [LifecyclePauseOrDisposeEffectResult] that cancels [refresh] when the effect pauses or leaves composition. */
class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val refresh: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on pause as well as on dispose, so a refresh never outlives the resumed state.
     */
    override fun runPauseOrOnDisposeEffect() {
        // refresh is null when no refresh job was started; cancelling a job that has already
        // finished has no effect.
        refresh?.cancel()
    }
}
