/*
 * Renders the passwordless login screen, which has an email step and a code step. LoginScreen
 * collects the view model's state and hands that snapshot to LoginContent, with the view model
 * acting as LoginActions. LoginContent picks the header lead and the body from state.step.
 * EmailStep and CodeStep draw only from LoginState and send every user input back through
 * LoginActions. Whether a button is enabled or busy, and which error note appears, depends on
 * state flags, and waitLabel adds the resend countdown to the button labels.
 */
package tech.dorvinix.dpp.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.LinkButton
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.theme.DppTheme

/**
 * Each note goes with one case: KEPT_NOTE with any error on the email step, CODE_AGAIN_NOTE with a
 * code-step error when codeRejected is set, and RETRY_NOTE with every other code-step error.
 */
private const val CODE_AGAIN_NOTE = "Вход не выполнен. Введите код из письма ещё раз."
private const val KEPT_NOTE = "Вход не выполнен, введённое осталось в полях."
private const val RETRY_NOTE = "Ничего не изменилось — повторите позже."

/**
 * Вход без пароля, только код с почты. Два шага на одном экране.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and the
    // delegated value recomposes LoginContent each time a new state arrives.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Passing the view model only as LoginActions keeps LoginContent free of the view model, so
    // previews can pass NoActions instead.
    LoginContent(state = state, actions = viewModel)
}

/**
 * This stateless entry point draws the same KitScreen frame for both steps and swaps only the
 * header lead and the body.
 */
@Composable
internal fun LoginContent(state: LoginState, actions: LoginActions) {
    KitScreen(
        header = Header(
            title = "Войти без пароля",
            lead = when (state.step) {
                LoginStep.Email -> "Код придёт письмом. Длинной регистрации нет."
                // On the code step the lead adds the expiry time only when expiresAt is known.
                LoginStep.Code -> codeLead(state.expiresAt)
            },
        ),
    ) {
        when (state.step) {
            LoginStep.Email -> EmailStep(state, actions)
            LoginStep.Code -> CodeStep(state, actions)
        }
    }
}

/**
 * Первый шаг: почта.
 */
@Composable
private fun EmailStep(state: LoginState, actions: LoginActions) {
    // Any error on this step shows KEPT_NOTE, because email and invite are still held in state and
    // remain in the fields.
    state.error?.let { ErrorBanner(it, KEPT_NOTE) }

    // The field is disabled while busy, and the keyboard's Send action calls requestCode just as
    // the primary button does.
    OutlinedTextField(
        value = state.email,
        onValueChange = actions::setEmail,
        singleLine = true,
        label = { Text("Почта") },
        isError = state.emailError != null,
        supportingText = state.emailError?.let { { Text(it) } },
        enabled = !state.busy,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { actions.requestCode() }),
        modifier = Modifier.fillMaxWidth(),
    )

    // Подсказка при вероятной опечатке в адресе.
    state.suggestion?.let { suggestion ->
        SecondaryButton(
            text = "Исправить на ${suggestion.email}",
            onClick = actions::acceptSuggestion,
            enabled = state.canRequest,
        )
        // Если адрес можно подтвердить, даём отправить ровно тот адрес, который ввели.
        if (suggestion.confirmable) {
            // The label shows the trimmed email. Which address is actually confirmed is decided
            // inside confirmEmail, not here.
            SecondaryButton(
                text = "Отправить на ${state.email.trim()}",
                onClick = actions::confirmEmail,
                enabled = state.canRequest,
            )
        }
    }

    // Поле приглашения скрыто, пока его не раскроют.
    if (state.inviteOpen) {
        // This field is shown only while inviteOpen is true. Until then, the link below calls
        // toggleInvite to reveal it.
        OutlinedTextField(
            value = state.invite,
            onValueChange = actions::setInvite,
            singleLine = true,
            label = { Text("Приглашение") },
            isError = state.inviteError != null,
            supportingText = state.inviteError?.let { { Text(it) } },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        LinkButton(text = "Есть приглашение", onClick = actions::toggleInvite)
    }

    // Example: with waitSeconds = 42 the label reads "Получить код — через 42 с". Whether the
    // button is enabled comes from canRequest alone.
    PrimaryButton(
        text = waitLabel(state, "Получить код"),
        onClick = actions::requestCode,
        enabled = state.canRequest,
        busy = state.busy,
    )

    Text(
        text = "Адрес почты нужен, чтобы прислать код для входа и узнавать вас при следующем.",
        style = MaterialTheme.typography.bodySmall,
        color = Dpp.colors.textSecondary,
    )
}

/**
 * Второй шаг: код. Почта видна сверху блоком.
 */
@Composable
private fun CodeStep(state: LoginState, actions: LoginActions) {
    // The trimmed address is shown so the user can check where the code was sent.
    Block(tone = BlockTone.Success) {
        Text(
            text = state.email.trim(),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // Отклонённый код просим ввести снова, иначе — повторить позже.
    state.error?.let {
        // A rejected code asks the user to type it again. Any other failure suggests trying again
        // later.
        ErrorBanner(
            text = it,
            note = if (state.codeRejected) CODE_AGAIN_NOTE else RETRY_NOTE,
        )
    }

    // Once spent is set, the code field and the submit button are hidden and only resending is
    // offered.
    if (state.spent) {
        PrimaryButton(
            text = waitLabel(state, "Выслать ещё раз"),
            onClick = actions::requestCode,
            enabled = state.canRequest,
            busy = state.busy,
        )
    } else {
        // This field's enabled flag stays at its default, unlike the email field. The helper text
        // shows the remaining attempts from state.
        OutlinedTextField(
            value = state.code,
            onValueChange = actions::setCode,
            singleLine = true,
            label = { Text("Код") },
            supportingText = { Text("Попыток осталось: ${state.attemptsLeft}") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { actions.submitCode() }),
            modifier = Modifier.fillMaxWidth(),
        )

        // Submitting is gated by canSubmit, while both resend buttons use canRequest.
        PrimaryButton(
            text = "Войти",
            onClick = actions::submitCode,
            enabled = state.canSubmit,
            busy = state.busy,
        )

        SecondaryButton(
            text = waitLabel(state, "Выслать ещё раз"),
            onClick = actions::requestCode,
            enabled = state.canRequest,
        )
    }

    // Going back to change the email is blocked while a request is running.
    LinkButton(text = "Ввести другой адрес", onClick = actions::changeEmail, enabled = !state.busy)
}

/** Состояние после отправки кода, для preview. */
internal val sentCode = LoginState(
    step = LoginStep.Code,
    email = "user@mail.example",
    requestId = "r1",
    expiresAt = Instant.parse("2026-10-09T09:15:00Z"),
)

/**
 * Example: waitSeconds = 5 gives "label — через 5 с". Zero or a negative value returns the label
 * unchanged.
 */
private fun waitLabel(state: LoginState, label: String): String =
    if (state.waitSeconds > 0) "$label — через ${state.waitSeconds} с" else label

/** Подзаголовок шага с кодом; срок действия кода, если он известен. */
private fun codeLead(expiresAt: Instant?): String {
    // When expiresAt is null, orEmpty turns the missing clause into nothing, so the lead ends
    // after the sentence about the spam folder.
    val until = expiresAt?.let { " Код действует до ${TIME.format(it)}." }.orEmpty()
    return "Если адрес ниже введён верно, код уже в ящике — проверьте и папку «Спам».$until"
}

/**
 * The zone is read once, when this formatter is initialized, and instants are shown as hours and
 * minutes in that zone.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * Shows the email step with a default LoginState.
 */
@Composable
@KitPreviews
private fun EmailPreview() {
    DppTheme {
        LoginContent(LoginState(), NoActions)
    }
}

/**
 * Shows the code step with no error.
 */
@Composable
@KitPreviews
private fun CodePreview() {
    DppTheme {
        LoginContent(sentCode, NoActions)
    }
}

/** Неверный код. */
@Composable
@KitPreviews
private fun RejectedPreview() {
    // Shows the code step with codeRejected set, so the banner carries CODE_AGAIN_NOTE and the
    // field shows three attempts left.
    DppTheme {
        LoginContent(
            sentCode.copy(error = ApiFailure(ErrorCode.LoginFailed, 422, "").shownText(), codeRejected = true, attemptsLeft = 3),
            NoActions,
        )
    }
}

/** Попытки кончились: остаётся выслать код снова. */
@Composable
@KitPreviews
private fun SpentPreview() {
    // Shows the layout where only resending is offered, because spent is set. The error note
    // depends on the codeRejected value taken from sentCode.
    DppTheme {
        LoginContent(
            sentCode.copy(
                error = ApiFailure(ErrorCode.NotFound, 404, "").shownText(),
                spent = true,
                expiresAt = Instant.parse("2026-10-09T00:00:00Z"),
            ),
            NoActions,
        )
    }
}
