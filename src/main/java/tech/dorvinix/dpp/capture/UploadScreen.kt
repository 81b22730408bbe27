/*
 * Lets the user pick images through the system photo picker, up to MAX_UPLOAD_FILES at a time, or
 * switch to shooting, then shows how the upload goes. Each chosen Uri becomes a Picked on the IO
 * dispatcher, holding its name, MIME type, length and a stream opener, and the list goes to
 * viewModel.pick. The screen then only renders UploadState. With no files it shows an intro and
 * two buttons. Otherwise Pack lists each file, shows progress until done, then the summary, a
 * confirm button when drafts exist, and a "pick more" button.
 */
package tech.dorvinix.dpp.capture

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.MAX_UPLOAD_FILES
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * Загрузка фото, от выбора до понятного итога.
 *
 * Список файлов живёт внутри прокручиваемой области.
 */
@Composable
fun UploadScreen(
    viewModel: UploadViewModel,
    back: BackLink?,
    nav: NavBar?,
    onShoot: () -> Unit,
) {
    // Recomposes on every emission of the view model's state; collection pauses while the
    // lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()

    // Системный выбор фото: возвращает Uri, читаем их через ContentResolver.
    val gallery = rememberLauncherForActivityResult(
        PickMultipleVisualMedia(MAX_UPLOAD_FILES),
    ) { uris ->
        scope.launch {
            // Metadata queries, and possibly a full stream read in measured, stay off the main
            // thread. pick is called once, after every Uri is resolved. The fallback name is
            // 1-based, so the third Uri becomes "Фото 3".
            val picked = withContext(Dispatchers.IO) {
                uris.mapIndexed { index, uri ->
                    resolver.picked(uri, "Фото ${index + 1}")
                }
            }
            viewModel.pick(picked)
        }
    }
    // ImageOnly limits the picker to images; the same launcher also serves the "pick more" button
    // inside Pack.
    val openGallery: () -> Unit = {
        gallery.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
    }

    KitScreen(
        header = Header(back, title = "Добавить фотографии"),
        nav = nav,
    ) {
        // The early return@KitScreen keeps Pack from being composed for an empty list.
        if (state.files.isEmpty()) {
            Line(
                "Чек, заказ, схема — текст найдётся в «Спросить»," +
                        " оборудование не создаётся. Выберите до 10 снимков" +
                        " из галереи или снимите.",
            )
            PrimaryButton(
                text = "Выбрать из галереи",
                onClick = openGallery,
            )
            SecondaryButton(
                text = "Снять",
                onClick = onShoot,
            )
            return@KitScreen
        }

        // retry gets the row's position in state.files, so the order of rows must match the list
        // the view model indexes.
        Pack(
            state = state,
            retry = viewModel::retry,
            confirm = viewModel::confirm,
            more = {
                SecondaryButton(
                    text = "Выбрать ещё",
                    onClick = openGallery,
                )
            },
        )
    }
}

/**
 * Всё, что начнёт двигаться: список, итог, подтверждение.
 *
 * Список прокручивается, кнопка остаётся видимой: длинный разбор не
 * прячет действие за рядами строк.
 */
@Composable
fun ColumnScope.Pack(
    state: UploadState,
    retry: (Int) -> Unit,
    confirm: () -> Unit,
    more: @Composable () -> Unit,
) {
    // weight(1f) gives the scrolling list whatever height the parent column has left, so the
    // progress or summary and the buttons below it stay on screen; this is why Pack needs a
    // ColumnScope receiver.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
    ) {
        state.files.forEachIndexed { index, file ->
            FileRow(file, onRetry = { retry(index) })
        }
    }
    // Until done, only progress is shown, and the summary, confirm and "pick more" controls stay
    // hidden; saved 3 of total 5 reads "Сохранено 3 из 5…".
    if (!state.done) {
        Progress("Сохранено ${state.saved} из ${state.total}…")
        return
    }
    Summary(state)
    if (state.drafts.isNotEmpty()) {
        PrimaryButton(text = "Проверить", onClick = confirm)
    }
    more()
}

/**
 * Итог загрузки: ничего не сохранено, сохранено не всё или всё.
 */
@Composable
private fun Summary(state: UploadState) {
    // Branches are checked in order. saved 0 wins first, even when total is also 0. Then a partial
    // result counts the failures, so total 5 with saved 3 gives "Не загрузились: 2". Only a full
    // result gets the plain summary line.
    when {
        state.saved == 0 -> Block(BlockTone.Danger) {
            Text(
                "Ничего не сохранилось",
                style = MaterialTheme.typography.titleMedium,
            )
            Text("Повторите файлы из списка — выбор не потеряется.")
        }
        state.saved < state.total -> Block(BlockTone.Danger) {
            Text(
                state.summary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Не загрузились: ${state.total - state.saved}." +
                        " Повторите их — сохранённое не потеряется.",
            )
        }
        else -> Line(state.summary)
    }
    // The parked warning and the drafts count are added after whichever branch ran, independently
    // of it.
    if (state.parked > 0) {
        Unconfigured(
            "Файлы сохранены, но карточки по ним пока не появятся:" +
                    " у помощника не настроен доступ к модели. Разбор повторится сам;" +
                    " если карточек нет через пару часов, загрузите те же файлы ещё раз.",
        )
    }
    if (state.drafts.isNotEmpty()) {
        Line("Найдено карточек: ${state.drafts.size}. Проверьте," +
                " что прочитано верно.")
    }
}

/**
 * Предупреждение: распознавание не настроено.
 */
@Composable
fun Unconfigured(text: String) {
    Block(BlockTone.Warning) {
        Text(
            "Распознавание не настроено",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(text)
    }
}

/**
 * Один файл: имя и состояние; недоставленный можно повторить.
 */
@Composable
private fun FileRow(file: UploadFile, onRetry: () -> Unit) {
    // The when is exhaustive over FileState. A Saved file reads as recognized only when it carries
    // a draftId.
    val status = when (val s = file.state) {
        FileState.Waiting -> "В очереди"
        FileState.Sending -> "Отправляю…"
        is FileState.Recognizing -> "Распознаю…"
        is FileState.Saved -> if (s.draftId != null) "Распознано" else "Сохранено"
        is FileState.Rejected -> s.text
        is FileState.Unsent -> s.text
    }
    Text(file.name, style = MaterialTheme.typography.bodyLarge, color = Dpp.colors.textPrimary)
    Text(status, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textSecondary)
    // Only Unsent rows get a retry link; Rejected rows show their text and nothing else.
    if (file.state is FileState.Unsent) {
        LinkButton("Повторить", onClick = onRetry)
    }
}

@Composable
private fun Line(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = Dpp.colors.textPrimary)
}

/**
 * Имя, тип и размер выбранного файла; поток открывается заново при каждом чтении.
 */
fun ContentResolver.picked(uri: Uri, fallback: String): Picked {
    // The fallback name and size -1 remain if the query throws, returns no cursor or no row, or
    // lacks the column or its value.
    var name = fallback
    var size = -1L
    orNull {
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val n = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (n >= 0 && !cursor.isNull(n)) name = cursor.getString(n)
                    val s = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (s >= 0 && !cursor.isNull(s)) size = cursor.getLong(s)
                }
            }
    }
    // A null or failing getType falls back to the generic binary type.
    val type = orNull { getType(uri) } ?: "application/octet-stream"
    // Each call opens a fresh stream, so measuring and a later read do not share one. A null
    // stream becomes FileNotFoundException, an IOException that orNull in measured catches.
    val open = { openInputStream(uri) ?: throw FileNotFoundException(uri.toString()) }
    // Если курсор не знает размер, считаем его чтением потока.
    val length = if (size >= 0) size else measured(open)
    return Picked(name, UploadBody(type, length, open))
}

/**
 * Размер поточным чтением.
 *
 * Читаем до лимита, а не до конца: так сигнал «больше терпимого» не
 * требует прочитать мегабайты, которые всё равно будут отклонены.
 */
private fun measured(open: () -> InputStream): Long =
    orNull {
        // The loop stops once total passes MAX_FILE_BYTES, so the result is at most MAX_FILE_BYTES
        // plus one buffer (8192). Any value above the limit means too large, and a read failure
        // gives -1, the same as an unknown size.
        open().use { input ->
            val buffer = ByteArray(8192)
            var total = 0L
            // Не дальше 25 МБ.
            while (total <= MAX_FILE_BYTES) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            total
        }
    } ?: -1L

/**
 * Сбой чтения — null, а не исключение: один плохой файл не рвёт весь выбор.
 */
private inline fun <T> orNull(block: () -> T): T? = try {
    block()
} catch (_: IOException) {
    null
} catch (_: RuntimeException) {
    null
}
