package tech.dorvinix.dpp.capture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * Видоискатель CameraX с кнопкой съёмки (кадр 3:4, задняя камера).
 *
 * Разрешение на камеру спрашивается при первом показе. После отказа показывается
 * [CameraDenied] со ссылкой на настройки приложения: без доступа [onShot] не зовётся.
 *
 * [onShot] получает сырые JPEG-байты снятого кадра.
 */
@Composable
fun CameraBox(
    enabled: Boolean,
    onShot: (ByteArray) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reads the permission once per entry into composition, so a screen that already has camera
    // access goes straight to the viewfinder without any dialog.
    val context = LocalContext.current
    val hasPermission = remember { mutableStateOf(context.hasCamera()) }
    // Becomes true after the system dialog returns with any result, not only a refusal.
    val denied = remember { mutableStateOf(false) }

    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission.value = granted
        // Set even when access was granted; this is harmless because the `when` below checks
        // hasPermission first, so denied only decides the screen when hasPermission is still
        // false.
        denied.value = true
    }

    // системный диалог запускается один раз за вход на экран съёмки
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition; if access is already there, no
        // dialog is launched.
        if (!hasPermission.value) requestPermission.launch(Manifest.permission.CAMERA)
    }

    // возврат из настроек: разрешение могли включить, пока экран стоял на паузе.
    LifecycleResumeEffect(Unit) {
        // Re-checks on every resume but only moves the flag from false to true, so returning from
        // app settings with access granted swaps CameraDenied for the viewfinder.
        if (!hasPermission.value && context.hasCamera()) hasPermission.value = true
        // Nothing is acquired on resume, so there is nothing to release on pause.
        onPauseOrDispose {}
    }

    when {
        // The order of branches matters: granted wins over denied, and while neither is set an
        // empty Box keeps the slot.
        hasPermission.value -> Viewfinder(enabled, onShot, modifier)
        denied.value -> CameraDenied(modifier)
        else -> Box(modifier)  // системный диалог ещё на экране
    }
}

/**
 * Binds a back-camera preview and an ImageCapture to the current lifecycle, then turns button taps
 * into JPEG bytes passed to onShot, with the error text shown under the button.
 */
@Composable
private fun Viewfinder(
    enabled: Boolean,
    onShot: (ByteArray) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on context so the same view instance survives recomposition; AndroidView below reuses
    // it through its factory.
    val previewView = remember(context) { PreviewView(context) }
    // Created once and shared by the binding effect and the click handler, so the capture always
    // goes through the bound use case.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
    }
    // Stays null until bindToLifecycle succeeds; the shoot button and the dispose step both rely
    // on that.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val shooting = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    // The capture coroutine can finish after a recomposition, so it calls the latest onShot rather
    // than the one captured at click time.
    val currentOnShot = rememberUpdatedState(onShot)
    val scope = rememberCoroutineScope()

    // Reruns and rebinds if the PreviewView or the lifecycle owner changes.
    LaunchedEffect(previewView, lifecycleOwner) {
        val cameraProvider = try {
            ProcessCameraProvider.awaitInstance(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = CAMERA_UNAVAILABLE
            return@LaunchedEffect
        }
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
        // The provider is process-wide; clearing earlier bindings first avoids mixing use cases
        // from a previous run of this effect.
        cameraProvider.unbindAll()
        try {
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                imageCapture,
            )
            // Published only after a successful bind, so a failed bind leaves the button disabled.
            provider.value = cameraProvider
        } catch (e: IllegalArgumentException) {
            failed.value = CAMERA_UNAVAILABLE
        } catch (e: IllegalStateException) {
            failed.value = CAMERA_UNAVAILABLE
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Unbinds only if binding succeeded; with a null provider nothing happens.
        onDispose { provider.value?.unbindAll() }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f),  // 3:4
        )
        // Enabled only when the caller allows it and the camera is bound; busy reflects a capture
        // in progress.
        PrimaryButton(
            text = "Снять кадр",
            enabled = enabled && provider.value != null,
            busy = shooting.value,
            onClick = {
                // поворот кадра следует текущему повороту экрана, если он известен
                previewView.display?.let {
                    // When the view is not attached to a display, the previous target rotation is
                    // kept.
                    imageCapture.targetRotation = it.rotation
                }
                shooting.value = true
                failed.value = null
                scope.launch {
                    // Both capture errors and file errors become null, which leads to SHOT_FAILED;
                    // other exceptions are not caught here.
                    val bytes = try {
                        imageCapture.takeJpeg(context)
                    } catch (e: ImageCaptureException) {
                        null
                    } catch (e: IOException) {
                        null  // временный файл или readBytes()
                    }
                    // Cleared before onShot runs, so the button is no longer busy whatever the
                    // callback does.
                    shooting.value = false
                    if (bytes != null) {
                        currentOnShot.value(bytes)
                    } else {
                        failed.value = SHOT_FAILED
                    }
                }
            },
        )
        // Shows either the binding or the capture message; a new tap clears it first.
        failed.value?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = Dpp.colors.textDanger,
            )
        }
    }
}

/**
 * Shows the refusal text and a button that opens this app's system details page, where camera
 * access can be turned on.
 */
@Composable
fun CameraDenied(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        Text(
            text = "Без доступа к камере снять кадр нельзя.",
            style = MaterialTheme.typography.bodyLarge,
            color = Dpp.colors.textPrimary,
        )
        SecondaryButton(
            text = "Разрешить в настройках",
            onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            },
        )
    }
}

//--- ошибки ------------------------------------------

private const val CAMERA_UNAVAILABLE =
    "Камера недоступна: закройте другие приложения с камерой и вернитесь."

private const val SHOT_FAILED =
    "Кадр не снялся. Попробуйте ещё раз."

//--- сервис ----

private fun Context.hasCamera(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Снимает кадр во временный JPEG-файл в `cacheDir` и возвращает его байты.
 * Файл удаляется в любом случае — и после чтения, и при ошибке.
 */
@Throws(IOException::class)
private suspend fun ImageCapture.takeJpeg(context: Context): ByteArray {
    // The cache directory is used so the file does not outlive the call even if deletion were
    // missed by the system.
    val temp = File.createTempFile("shot", ".jpg", context.cacheDir)
    try {
        // Bridges the CameraX callback into a suspension; callbacks run on the main executor, and
        // the isActive checks skip resuming a continuation that was already cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            takePicture(
                ImageCapture.OutputFileOptions.Builder(temp).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        if (cont.isActive) cont.resumeWithException(exception)
                    }
                },
            )
        }
        // The file read is moved off the main thread; the file is fully written once onImageSaved
        // has fired.
        return withContext(Dispatchers.IO) {
            temp.readBytes()
        }
    } finally {
        // Runs after success, failure or cancellation, so no temp file is left behind.
        temp.delete()
    }
}
