/*
 * Wires voice input into Compose. speechOf reads the server flag, LocalSpeech carries it down the
 * tree, and VoiceButton draws nothing unless it is true. A press calls VoiceViewModel.toggle. From
 * Idle without microphone permission, the press asks for permission first, and the result calls
 * toggle or denied. While recording, the label counts down secondsLeft. Whether transcription is
 * running is passed on to SecondaryButton.
 */
package tech.dorvinix.dpp.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/** Включён ли голос на сервере. */
val LocalSpeech = compositionLocalOf { false }

/** Флаг speechEnabled из [DppClient.me]. null - если запрос не удался. */
suspend fun speechOf(client: DppClient): Boolean? =
    try {
        // A null speechEnabled counts as off, so only an explicit true enables voice.
        client.me().speechEnabled == true
    } catch (_: ApiFailure) {
        // Only ApiFailure becomes null, and other exceptions propagate.
        null
    }

/**
 * Кнопка голоса. Не рисуется без [LocalSpeech]; без разрешения на микрофон сначала просит его.
 */
@Composable
fun VoiceButton(viewModel: VoiceViewModel, enabled: Boolean = true) {
    if (!LocalSpeech.current) return

    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) viewModel.toggle() else viewModel.denied() }

    val label = when (state.phase) {
        VoiceState.Phase.Recording -> "Стоп · ${state.secondsLeft}"
        else -> "Голос"
    }
    // The lambda is rebuilt on every state change, so its Idle check always sees the current
    // phase.
    val press = remember(state, context, viewModel, launcher) {
        {
            // Permission is checked only when starting, so stopping goes straight to toggle.
            if (state.phase == VoiceState.Phase.Idle && !hasMic(context)) {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            } else viewModel.toggle()
        }
    }
    SecondaryButton(
        label,
        press,
        Modifier,
        enabled,
        state.phase == VoiceState.Phase.Transcribing,
        false,
    )
}

private fun hasMic(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
