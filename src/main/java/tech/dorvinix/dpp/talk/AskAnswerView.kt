package tech.dorvinix.dpp.talk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import tech.dorvinix.dpp.api.DocOrigin
import tech.dorvinix.dpp.api.WarningLevel
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton

/**
 * Вид одного Ask-ответа: предупреждение · строки ответа · «обрезано» · строка
 * «неясно» · источники · блок «Что поможет» · кнопка «Сохранить в важное»
 * (после записи — строка-подтверждение).
 *
 * `onSave == null` — без кнопки сохранения. [main] == false понижает кнопки
 * до второстепенного тона. Выбор [AskHelpAction] отдаётся через [onHelp].
 */
@Composable
public fun AskAnswerView(
    answer: Wire.AskTurnAnswer,
    onSave: (() -> Unit)? = null,
    main: Boolean = true,
    onHelp: (AskHelpAction) -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        answer.warning?.let { warning ->
            WarningBlock(warning)
            // При предупреждении — пояснение, что инструкции по ремонту не будет.
            Muted("Пошаговой инструкции по такому ремонту здесь нет: этим занимается специалист.")
        }
        answer.lines.forEach { line ->
            Text(
                line.text,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        if (answer.truncated) {
            Muted("Ответ по части данных дома: всё записанное в него не поместилось.")
        }
        // A blank unclear value is treated as absent, so no empty "Что пока неясно" line appears.
        answer.unclear?.takeIf { it.isNotBlank() }?.let { Muted("Что пока неясно: $it") }
        Sources(answer.sources)
        // Блок «Что поможет»: кнопки доступных помощнику действий.
        answer.help?.let { help -> AskHelpBlock(help, main, onHelp) }
        // A saved note replaces the save button, even when onSave is supplied, so the same answer
        // cannot be saved twice from this view.
        if (answer.savedNoteId != null) {
            Muted("Записано")
        } else if (onSave != null) {
            if (main) PrimaryButton("Сохранить в важное", onSave) else SecondaryButton("Сохранить в важное", onSave)
        }
    }
}

/**
 * Блок «Что поможет» Ask-ответа: кнопки действий [askHelpActions] и строка про
 * ожидающие проверки записи [askHelpPending].
 */
@Composable
public fun AskHelpBlock(help: AskHelp, main: Boolean, onHelp: (AskHelpAction) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Что поможет", style = MaterialTheme.typography.titleMedium)
        askHelpPending(help)?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        askHelpActions(help).forEachIndexed { index, action ->
            val label = action.label
            // При main первая кнопка — основная, остальные — второстепенные.
            if (main && index == 0) {
                PrimaryButton(label, { onHelp(action) })
            } else {
                SecondaryButton(label, { onHelp(action) })
            }
        }
    }
}

/** Карточка предупреждения: Danger — тревожный тон, иначе — предупреждающий;
 *  при наличии телефона — кнопка «Позвонить …». */
@Composable
public fun WarningBlock(warning: Wire.AskWarning) {
    // The context is read during composition because the click lambda that calls dial runs outside
    // it.
    val context = LocalContext.current
    Block(
        tone = if (warning.level == WarningLevel.Danger) BlockTone.Danger else BlockTone.Warning,
    ) {
        Text(warning.text, style = MaterialTheme.typography.titleMedium)
        // Null actions render as no bullet lines.
        warning.actions.orEmpty().forEach { action ->
            Text("• $action", style = MaterialTheme.typography.bodyMedium)
        }
        // A blank phone is treated like a missing one, so no call button appears.
        warning.phone?.takeIf { it.isNotBlank() }?.let { phone ->
            SecondaryButton("Позвонить $phone", { dial(context, phone) })
        }
    }
}

/** Блок нумерованных источников. */
@Composable
public fun Sources(sources: List<Wire.AskSource>) {
    // Returning early keeps the "Источники" heading off the screen when there is nothing to list.
    if (sources.isEmpty()) {
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        Muted("Источники")
        sources.forEach { source ->
            Text(
                sourceLine(source),
                color = Dpp.colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Строка источника: «N. Вид · Название · найдена автоматически · хост»
 * (пустые части выброшены; «найдена автоматически» и хост — только при `origin == Found`).
 */
internal fun sourceLine(source: Wire.AskSource): String {
    // Blank kind or title is dropped before joining, so no empty segment sits between separators.
    // A null n adds no "N. " prefix.
    val parts = listOf(source.kindTitle, source.title).filter { it.isNotBlank() }
    val prefix = source.n?.let { "$it. " }.orEmpty()
    val line = prefix + parts.joinToString(" · ")
    if (source.origin != DocOrigin.Found) {
        return line
    }
    // The first item always ends with the automatic-found suffix, so the filter can only drop a
    // blank host. For example, n=2, kindTitle "Инструкция", blank title and host "example.org"
    // give "2. Инструкция · найдена автоматически · example.org".
    return listOf(line + " · найдена автоматически", source.host)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

@Composable
public fun Muted(text: String) {
    Text(
        text = text,
        color = Dpp.colors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Открывает набор номера: [Intent.ACTION_DIAL] с `tel:` не требует runtime-разрешения. */
private fun dial(context: Context, phone: String) {
    // startActivity throws ActivityNotFoundException when nothing handles ACTION_DIAL. Catching it
    // keeps the call button from crashing the app.
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    } catch (_: ActivityNotFoundException) {
        // Нет приложения для набора номера — молча игнорируем.
    }
}

/**
 * Действия блока «Что поможет»: при ожидающих записях ([AskHelp.pending] > 0) —
 * подтверждение и добавление; иначе — только добавление.
 */
internal fun askHelpActions(help: AskHelp): List<AskHelpAction> =
    when {
        // Confirm comes first only when something is pending, so with main it becomes the primary
        // button. Otherwise Add is primary.
        help.pending > 0 -> listOf(AskHelpAction.Confirm, AskHelpAction.Add)
        else -> listOf(AskHelpAction.Add)
    }

/**
 * Строка «Ждут проверки: N» блока «Что поможет»; `null`, если ожидающих записей нет.
 */
internal fun askHelpPending(help: AskHelp): String? =
    help.pending.takeIf { it > 0 }?.let { "Ждут проверки: $it. До подтверждения помощник их не использует." }

private const val ASK_NO_REPAIR =
    "Пошаговой инструкции по такому ремонту здесь нет: этим занимается специалист."

public const val ASK_SAVE_LABEL = "Сохранить в важное"

public const val ASK_SAVED_LABEL = "Записано"

public const val ASK_TRUNCATED =
    "Ответ по части данных дома: всё записанное в него не поместилось."

private const val ASK_HELP_TITLE = "Что поможет"

private const val ASK_UNCLEAR_TITLE = "Что пока неясно"
