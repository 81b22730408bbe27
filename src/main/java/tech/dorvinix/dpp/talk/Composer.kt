/*
 * Lays out a message composer: a text field with caller-supplied extra content on one row, and a
 * send button below. All state stays with the caller, which receives edits via onDraft.
 */
package tech.dorvinix.dpp.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.PrimaryButton

/** Поле ввода и кнопка «Отправить». */
@Composable
fun Composer(
    draft: String,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    busy: Boolean,
    waitSeconds: Int,
    placeholder: String,
    extra: @Composable () -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s2), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(DppSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the field take the row width left after extra().
            OutlinedTextField(
                value = draft,
                onValueChange = onDraft,
                modifier = Modifier.weight(1f),
                placeholder = { Text(placeholder) },
                maxLines = 4,
            )
            extra()
        }
        // A positive waitSeconds puts a countdown in the label, e.g. 5 gives «Отправить через 5
        // с»; enablement still comes only from canSend.
        PrimaryButton(
            text = if (waitSeconds > 0) "Отправить через $waitSeconds с" else "Отправить",
            onClick = onSend,
            enabled = canSend,
            busy = busy,
        )
    }
}
