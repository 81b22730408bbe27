package tech.dorvinix.dpp.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.dorvinix.dpp.api.ProblemOutcome
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * Renders a [Wire.ProblemSummary]: the hazard warning, the outcome-specific body, the help ask
 * carried by the summary, and the optional rebuild / record / share actions.
 *
 * [choice] present ⇒ interactive: the candidates are offered as buttons (labelled with their
 * title) and [ProblemChoice.onPick] receives the picked candidate; a pinned choice also shows the
 * "not this device" escape. Null ⇒ read-only, no candidate buttons.
 */
@Composable
fun ProblemSummaryView(
    summary: Wire.ProblemSummary,
    onRecord: (() -> Unit)? = null,
    rebuild: Rebuild? = null,
    onShare: (() -> Unit)? = null,
    onHelp: (AskHelpAction) -> Unit = {},
    choice: ProblemChoice? = null,
) {
    // Candidates are only considered when a choice can actually be made.
    val candidates = if (choice != null) summary.candidates.orEmpty() else emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
        summary.hazard?.let { WarningBlock(it) }
        // Escape from a pinned choice.
        if (choice != null && choice.pinned) {
            SecondaryButton(PROBLEM_UNPIN_LABEL, choice::unpin, enabled = choice.enabled)
        }
        if (!summary.answered) {
            // The retype hint is added only when no rebuild action is offered.
            Muted(STALE_SUMMARY + if (rebuild != null) "" else " $STALE_RETYPE")
        }
        when (summary.outcome) {
            ProblemOutcome.Summarized -> {
                summary.text?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                Labeled("Что известно", summary.known.orEmpty())
                // listOfNotNull turns a missing hypothesis into an empty list, which hides the
                // whole section.
                Labeled("Похоже на", listOfNotNull(summary.hypothesis))
                Labeled("Что сделать", listOfNotNull(summary.nextStep))
                // The question goes here only when no candidate buttons follow; otherwise it is
                // shown above the buttons, so it never appears twice.
                if (candidates.isEmpty()) summary.question?.let { ChoiceQuestion(it) }
                Sources(summary.sources)
            }
            ProblemOutcome.Hazard -> {
                summary.text?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                Sources(summary.sources)
            }
            // These outcomes show only the text, with no sections or sources.
            ProblemOutcome.NoData, ProblemOutcome.Unavailable, ProblemOutcome.Unknown -> {
                summary.text?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            }
        }
        // Candidate buttons, only when the renderer is interactive.
        if (choice != null && candidates.isNotEmpty()) {
            // This runs after every outcome branch, so candidate buttons can appear even for
            // NoData, Unavailable or Unknown summaries.
            summary.question?.let { ChoiceQuestion(it) }
            // Each pick passes the candidate's title as the label along with the whole candidate.
            candidates.forEach { candidate ->
                SecondaryButton(
                    text = candidate.title,
                    onClick = { choice.onPick(ProblemPick(candidate.title, candidate)) },
                    enabled = choice.enabled,
                )
            }
        }
        // The help block is always rendered as the main one, whatever summary.answered says.
        summary.help?.let { AskHelpBlock(it, main = true, onHelp = onHelp) }
        rebuild?.let { RebuildButton(it) }
        onRecord?.let { PrimaryButton(text = PROBLEM_RECORD_LABEL, onClick = it) }
        onShare?.let { SecondaryButton(text = PROBLEM_SHARE_LABEL, onClick = it) }
    }
}

@Composable
fun RebuildButton(rebuild: Rebuild) {
    SecondaryButton(text = rebuild.label, onClick = rebuild.onClick, enabled = rebuild.enabled)
}

@Composable
private fun Labeled(label: String, lines: List<String>) {
    // An empty list shows nothing, not even the label.
    if (lines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s1)) {
        Muted(label)
        // Bullets appear only with two or more lines; a single line is shown bare.
        lines.forEach { line ->
            Text(if (lines.size > 1) "• $line" else line, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun ChoiceQuestion(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

const val PROBLEM_RECORD_LABEL = "Сохранить случай"

const val PROBLEM_SHARE_LABEL = "Подготовить для мастера"

const val PROBLEM_UNPIN_LABEL = "Не то устройство"

const val PROBLEM_REBUILD_LABEL = "Собрать заново"

const val STALE_SUMMARY = "Последний ход не разобран — сводка на прежний рассказ."

const val STALE_RETYPE = "Допишите его ещё раз."
