/*
 * Shows a screen for sending a PDF or image to be recognized and tracking the result. The system
 * document picker returns a URI. The file is read through the content resolver on the IO
 * dispatcher and passed to the view model's pick. The screen then draws whichever RecognizeState
 * the view model emits.
 */
package tech.dorvinix.dpp.capture

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/** Pick a file → see where it is → confirm what was read, or hear there is nothing to add. */
@Composable
fun RecognizeScreen(viewModel: RecognizeViewModel, back: BackLink, nav: NavBar) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) scope.launch {
                // Only the resolver read runs on IO. The pick call resumes on the composition
                // scope. Leaving the screen cancels that scope and drops any read still in
                // progress.
                viewModel.pick(withContext(Dispatchers.IO) { resolver.picked(uri, "Документ") })
            }
        }
    // The filter allows PDFs and any image subtype. Every "choose file" button reuses this one
    // lambda.
    val pick = { launcher.launch(arrayOf("application/pdf", "image/*")) }

    KitScreen(
        header = Header(back = back, title = "Распознать документ"),
        nav = nav,
    ) {
        // Copying the delegated state into a local lets each branch smart-cast to its subclass and
        // read fields such as name.
        when (val s = state) {
            RecognizeState.Idle -> {
                Line("Выберите PDF или снимок гарантийного талона, чека, акта или инструкции до 25 МБ — помощник предложит, что из него записать.")
                PrimaryButton("Выбрать файл", pick)
            }
            is RecognizeState.Sending -> {
                Line(s.name)
                Progress("Отправляю…")
            }
            is RecognizeState.Recognizing -> {
                Line(s.name)
                Progress("Распознаю…")
            }
            is RecognizeState.Done -> {
                Line(s.name)
                // A null draftId means the file was saved but yielded nothing to confirm.
                if (s.draftId != null) {
                    Line("Распознано. Проверьте, что прочитано верно.")
                    PrimaryButton("Проверить", viewModel::confirm)
                } else {
                    Line("Файл сохранён, предложения нет.")
                }
                SecondaryButton("Выбрать другой файл", pick)
            }
            is RecognizeState.Failed -> {
                Line(s.name)
                Block(tone = BlockTone.Danger) { Text(s.text) }
                // Retry appears only when the failure allows it, but choosing another file is
                // always offered.
                if (s.canRetry) PrimaryButton("Повторить", viewModel::retry)
                SecondaryButton("Выбрать другой файл", pick)
            }
        }
    }
}

@Composable
private fun Line(text: String) {
    Text(text, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
}
