/*
 * Renders a single photo input with three sources: the inline camera, a bottom sheet of existing
 * options and the system image picker. Camera bytes go to onShot, picked files go to onFile after
 * they are read off the main thread, and sheet choices or removal go to onChoose as an id. The
 * caller owns the selected id, thumbUrl, uploading and error values, so this composable only keeps
 * whether the camera or the sheet is open. PhotoSheet is the private list used for that sheet.
 */
package tech.dorvinix.dpp.ui.kit

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.capture.CameraBox
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.picked
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb

/**
 * Поле одного фото: снять камерой, выбрать из галереи дома или взять свой
 * файл; выбранное фото можно убрать.
 */
@Composable
fun PhotoField(
    selected: String,
    options: List<PhotoOption>,
    images: ImageCache<Bitmap>,
    onShot: (ByteArray) -> Unit,
    onFile: (Picked) -> Unit,
    /** Выбрать вариант по id, или пусто значит убрать фото. */
    onChoose: (String) -> Unit,
    modifier: Modifier = Modifier,
    thumbUrl: String? = null,
    uploading: Boolean = false,
    error: String? = null,
    enabled: Boolean = true,
) {
    // Both flags are plain remember state, so they reset if the composable leaves the composition.
    var showCamera by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    // A null uri means the user closed the picker without choosing, so nothing is reported.
    // Reading the content goes to Dispatchers.IO, and onFile then runs back in the composition's
    // scope.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val file = withContext(Dispatchers.IO) { resolver.picked(uri, "Фото") }
            onFile(file)
        }
    }

    // While uploading, every action below is disabled, including "Убрать фото". For example,
    // enabled=true with uploading=true gives false.
    val canOpen = enabled && !uploading
    // This is null when selected matches no option, such as a freshly shot or uploaded photo. The
    // row then falls back to the thumbUrl parameter and the generic label.
    val chosen = options.firstOrNull { it.id == selected }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
        Text(
            "Фото",
            style = MaterialTheme.typography.bodyMedium,
            color = Dpp.colors.textSecondary,
        )

        // An empty selected string means no photo, so the preview row is hidden.
        if (selected.isNotEmpty()) {
            // Выбранное фото с подписью.
            Row(
                horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumb(chosen?.thumbUrl ?: thumbUrl, images)
                Text(
                    chosen?.label ?: "Новое фото",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Dpp.colors.textPrimary,
                )
            }
        }

        if (uploading) Progress("Загружаю фото…")
        if (error != null) {
            Text(error, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textDanger)
        }

        // The camera replaces the "Снять" button inline. A shot closes the camera before the bytes
        // are handed to onShot.
        if (showCamera) {
            CameraBox(
                enabled = canOpen,
                onShot = { jpeg ->
                    showCamera = false
                    onShot(jpeg)
                },
            )
            LinkButton("Не снимать", onClick = { showCamera = false })
        } else {
            SecondaryButton("Снять", onClick = { showCamera = true }, enabled = canOpen)
        }
        // Without options the sheet would be empty, so its button is not offered.
        if (options.isNotEmpty()) {
            SecondaryButton(
                "Из галереи дома",
                onClick = { showSheet = true },
                enabled = canOpen,
            )
        }
        SecondaryButton(
            "Файл",
            onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = canOpen,
        )
        if (selected.isNotEmpty()) {
            // An empty id is the removal signal that onChoose expects.
            LinkButton("Убрать фото", onClick = { onChoose("") }, enabled = canOpen)
        }
    }

    // The sheet sits outside the Column because ModalBottomSheet draws as an overlay. Picking
    // closes it before onChoose runs.
    if (showSheet) {
        PhotoSheet(
            options = options,
            images = images,
            selected = selected,
            onPick = {
                showSheet = false
                onChoose(it)
            },
            onDismiss = { showSheet = false },
        )
    }
}

/**
 * Lists every option as a tappable row with thumbnail and label. A tap reports that option's id
 * through onPick, and dismissing it reports nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoSheet(
    options: List<PhotoOption>,
    images: ImageCache<Bitmap>,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Dpp.colors.background,
    ) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = DppSpace.s6)) {
            // Rows are keyed by id, so option ids must be unique, because duplicate keys make
            // LazyColumn throw.
            items(options, key = { it.id }) { photo ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onPick(photo.id) }
                        .padding(horizontal = DppSpace.s4, vertical = DppSpace.s2),
                    horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Thumb(photo.thumbUrl, images)
                    Text(
                        photo.label,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (photo.id == selected) FontWeight.SemiBold else null,
                        color = Dpp.colors.textPrimary,
                    )
                }
            }
        }
    }
}
