/*
 * Runs the capture flow and sends picker results and button taps to CaptureViewModel and, in batch
 * mode, to UploadViewModel. CaptureScreen collects both state flows and sets up the system
 * photo-picker launchers, whose results go to suspend helpers. It wraps every user action in one
 * CaptureActions object. CaptureContent holds no state: it shows the batch list whenever the
 * upload state has files, and otherwise one view per CaptureState case. Previews give it fixed
 * states, NoActions and a stub camera, so they need no view model or device camera.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.api.MAX_UPLOAD_FILES
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * Capture screen: a single frame from the camera or the gallery, or a batch of
 * gallery images when [pack] is given. The camera slot is composed only while idle.
 */
@Composable
internal fun CaptureScreen(
    viewModel: CaptureViewModel,
    back: BackLink,
    pack: UploadViewModel? = null,
) {
    // Collected with lifecycle awareness, so updates pause while the screen is below the started
    // state.
    val single by viewModel.state.collectAsStateWithLifecycle()
    // Null when no UploadViewModel is passed, which keeps CaptureContent in single-frame mode.
    val packed = pack?.state?.collectAsStateWithLifecycle()?.value
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    // A null uri means the picker was closed without a choice, so nothing is launched. The
    // coroutine runs in the composition's scope and is cancelled if the screen leaves composition.
    val pickOne = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { captureSingle(viewModel, resolver, uri) }
    }
    // The picker limits the selection to MAX_UPLOAD_FILES. Unlike the single picker, the result
    // list is passed on even when it is empty.
    val pickMany = rememberLauncherForActivityResult(PickMultipleVisualMedia(MAX_UPLOAD_FILES)) { uris ->
        scope.launch { captureMultiple(viewModel, pack, uris, resolver) }
    }
    // Connects the UI callbacks to the view models. The three batch callbacks do nothing when pack
    // is null.
    val actions = object : CaptureActions {
        override fun choose() {
            val request = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
            // Batch mode depends only on whether pack was supplied. Both requests limit the picker
            // to images.
            if (pack != null) pickMany.launch(request) else pickOne.launch(request)
        }
        override fun retry() = viewModel.retry()
        override fun confirm() = viewModel.confirm()
        override fun again() = viewModel.again()
        override fun retryFile(index: Int) {
            pack?.retry(index)
        }

        override fun confirmPack() {
            pack?.confirm()
        }

        override fun clearPack() {
            pack?.clear()
        }
    }
    // The camera is passed as a lambda so that CaptureContent decides when to compose it. Shutter
    // presses go to viewModel.shoot.
    CaptureContent(single, packed, back, actions) { CameraBox(true, viewModel::shoot) }
}

/**
 * Builds a CaptureScreenSinglePick for this uri and invokes it at once, suspending until it
 * returns.
 */
private suspend fun captureSingle(viewModel: CaptureViewModel, resolver: ContentResolver?, uri: Uri) =
    CaptureScreenSinglePick(viewModel, resolver, uri)()

/**
 * Same pattern for a multi-image result, with the possibly null pack passed through.
 */
private suspend fun captureMultiple(viewModel: CaptureViewModel, pack: UploadViewModel?, uris: List<Uri>, resolver: ContentResolver?) =
    CaptureScreenMultiplePick(viewModel, pack, uris, resolver)()

@Composable
private fun CaptureContent(
    single: CaptureState,
    pack: UploadState?,
    link: BackLink,
    actions: CaptureActions,
    cameraContent: @Composable () -> Unit,
) {
    // A non-empty batch takes over the whole screen and hides the single-frame state. An empty or
    // missing batch falls back to the single-frame views.
    if (pack != null && pack.files.isNotEmpty())
        KitScreen(header = Header(link, title = "Съёмка")) {
            Pack(pack, actions::retryFile, actions::confirmPack) { Again(actions::clearPack) }
        }
    else
    KitScreen(header = Header(link, title = "Съёмка")) {
        // Each CaptureState case maps to one view. Only Idle composes cameraContent, so the camera
        // is out of the composition in every other state.
        when (single) {
            CaptureState.Idle -> {
                cameraContent()
                SecondaryButton("Выбрать из галереи", actions::choose)
            }
            CaptureState.Uploading -> Progress("Отправляю кадр…")
            is CaptureState.Attached -> Progress("Кадр в разговоре")
            is CaptureState.Polling -> { Duplicate(single.duplicate)
                Progress("Распознаю кадр…") }
            is CaptureState.Ready -> {
                Duplicate(single.duplicate)
                // A draftId means there is a recognized draft that can be confirmed. A failure
                // message, when present, replaces the default prompt, but the confirm button still
                // appears.
                if (single.draftId != null) {
                    Line(single.failure ?: "Распознано. Проверьте, что прочитано верно.")
                    PrimaryButton("Проверить", actions::confirm)
                } else Line("Кадр в памяти дома.")
                Again(actions::again)
            }
            is CaptureState.Parked -> {
                Duplicate(single.duplicate)
                // Parked offers no retry, only the option to shoot another frame.
                Unconfigured("Кадр сохранён, но карточка по нему пока не появится: у помощника не настроен доступ к модели. Разбор повторится сам; если карточки нет через пару часов, снимите кадр ещё раз.")
                Again(actions::again)
            }
            is CaptureState.Stalled -> { ErrorBanner(
                "Нет связи с сервером. Кадр уже отправлен — повторите проверку.",
                "Распознавание идёт и без экрана — можно уйти и вернуться позже.",
                onRetry = actions::retry)
                Again(actions::again) }
            is CaptureState.Failed -> { ErrorBanner(single.title,
                if (single.mediaId != null) "Кадр в памяти дома."
                else "Кадр не отправлен — снимите его ещё раз.",
                onRetry = if (single.canRetry) actions::retry else null)
                // In the Failed case, the second text depends on whether mediaId is set, and
                // onRetry is null unless canRetry is true. The extra-frame button follows either
                // way.
                Again(actions::again) }
        }
    }
}

@Composable
private fun Line(text: String) = Text(
    text, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)

@Composable
private fun Duplicate(duplicate: Boolean) {
    // Shows nothing when the flag is false, so callers can call it without checking.
    if (duplicate) Text(
        "Этот кадр уже в памяти дома.",
        color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Again(onClick: () -> Unit) =
    SecondaryButton("Ещё кадр", onClick)

/**
 * The previews cover the idle, denied-camera, parked, failed and batch states. Strings such as
 * "m1" and "d1" are sample identifiers.
 */
@KitPreviews
@Composable
private fun IdlePreview() = Preview()

@KitPreviews
@Composable
private fun DeniedPreview() = Preview(cameraContent = { CameraDenied() })

@KitPreviews
@Composable
private fun ParkedPreview() = Preview(state = CaptureState.Parked("m1", duplicate = false))

@KitPreviews
@Composable
private fun FailedPreview() = Preview(state = CaptureState.Failed("Нет связи с сервером.", canRetry = true))

/**
 * Four different FileState values, so a single preview shows them side by side.
 */
@KitPreviews
@Composable
private fun PackPreview() = Preview(pack = UploadState(listOf(
    UploadFile("Фото 1", FileState.Saved("m1", "d1")),
    UploadFile("Фото 2", FileState.Recognizing("m2")),
    UploadFile("Фото 3", FileState.Sending),
    UploadFile("Фото 4", FileState.Waiting),
)))

/**
 * Wraps CaptureContent in the app theme with an empty back action and NoActions, so every callback
 * does nothing.
 */
@Composable
private fun Preview(
    state: CaptureState = CaptureState.Idle,
    pack: UploadState? = null,
    cameraContent: @Composable () -> Unit = { CameraStub() },
) {
    DppTheme {
        CaptureContent(
            state, pack, BackLink("Главная") { }, NoActions, cameraContent,
        )
    }
}

/**
 * Placeholder for the camera slot in previews: an empty frame and an inert shutter button.
 */
@Composable
private fun CameraStub() {
    // The box fills the width at a 0.75 aspect ratio, so its height is width divided by 0.75: for
    // example, 360dp wide gives 480dp tall. It stands in for the viewfinder.
    Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s3)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .background(Dpp.colors.bgSubtle),
        )
        PrimaryButton("Снять кадр", onClick = {})
    }
}
