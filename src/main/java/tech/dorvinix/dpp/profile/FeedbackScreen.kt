/*
 * Renders a feedback form from FeedbackViewModel state and sends every user action back to the
 * view model. The screen collects that state with lifecycle awareness. The body text, attached
 * images, notices and errors all come from that state. Images from the system photo picker are
 * read on the IO dispatcher and then passed to attach. Once state.sent is true, the form is
 * replaced by a thank-you screen whose button calls onDone.
 */
package tech.dorvinix.dpp.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILES
import tech.dorvinix.dpp.capture.picked
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.TextArea

@Composable
fun FeedbackScreen(viewModel: FeedbackViewModel, back: BackLink, onDone: () -> Unit) {
  val state by viewModel.state.collectAsStateWithLifecycle()
  val context = LocalContext.current
  val resolver = context.contentResolver
  val scope = rememberCoroutineScope()

  // The launcher is registered during composition, because a launcher can't be created inside the
  // click handler. The contract caps a single pick at MAX_FEEDBACK_FILES items.
  val picker =
    rememberLauncherForActivityResult(
      ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_FEEDBACK_FILES)
    ) { uris ->
      scope.launch {
        // Reading the picked files happens off the main thread.
        val files =
          withContext(Dispatchers.IO) {
            // Labels are numbered from one by position within this pick only. Two images give
            // "Фото 1" and "Фото 2", and a later pick starts again at "Фото 1".
            uris.mapIndexed { index, uri -> resolver.picked(uri, "Фото ${index + 1}") }
          }
        // This runs back on the scope's own dispatcher after withContext returns, so the view
        // model gets the whole batch in one call.
        viewModel.attach(files)
      }
    }

  // The early return keeps the form from being composed once the message has been sent.
  if (state.sent) {
    KitScreen(
      Header(
        back = back,
        title = "Спасибо, сообщение отправлено",
        lead = "Прочитаем и учтём.",
      )
    ) {
      PrimaryButton("Вернуться", onDone)
    }
    return
  }

  KitScreen(Header(back = back, title = "Отзыв", lead = "Расскажите своими словами.")) {
    Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s3)) {
      // A polite live region makes screen readers announce a new notice without interrupting
      // current speech.
      state.notice?.let { Block(BlockTone.Warning, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) } }
      TextArea(
        label = "Что хотелось сделать?",
        value = state.body,
        onValue = viewModel::edit,
        placeholder = "Что помешало? Можно одной фразой",
        enabled = !state.sending,
        error = state.error,
      )
      Text(
        "Экран добавится автоматически. Фото или скриншот — необязательно, до 5 снимков, каждый до 20 МБ.",
        color = Dpp.colors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
      )
      state.files.forEach { file ->
        Attached(file, enabled = !state.sending, onRemove = { viewModel.remove(file.key) })
      }
      state.filesError?.let { Text(it, color = Dpp.colors.textDanger, style = MaterialTheme.typography.bodyMedium) }
      SecondaryButton(
        "Прикрепить",
        {
          // ImageOnly limits the picker to images. The count limit comes from the contract above.
          picker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
          )
        },
        enabled = state.canAttach,
      )
    }
    // Submission is gated by state.ready, and the button shows busy while state.sending is true.
    PrimaryButton("Отправить", viewModel::submit, enabled = state.ready, busy = state.sending)
  }
}

@Composable
private fun Attached(file: FeedbackFile, enabled: Boolean, onRemove: () -> Unit) {
  Column(Modifier.fillMaxWidth()) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(file.name, color = Dpp.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
      LinkButton("Убрать", onRemove, enabled = enabled)
    }
    // A file error takes precedence over the uploading note. If neither is set, only the name row
    // is shown.
    if (file.error != null) {
      Text(
        file.error,
        color = Dpp.colors.textDanger,
        style = MaterialTheme.typography.bodyMedium,
      )
    } else if (file.uploading) {
      Text("Загружаю…", color = Dpp.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
  }
}
