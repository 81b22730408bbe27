package tech.dorvinix.dpp.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.dorvinix.dpp.api.model.EmailSuggestion

/** Capture-free composable lambdas of the login screen and its previews. */
internal object ComposableSingletonsLoginScreenKt {
  /**
   * Each label lambda is created once with the object and reused.
   */
  val emailLabel: @Composable () -> Unit = {
    Text("Адрес почты")
  }

  val inviteCodeLabel: @Composable () -> Unit = {
    Text("Код приглашения")
  }

  val codeFromEmailLabel: @Composable () -> Unit = {
    Text("Код из письма")
  }

  // Mistyped domain with a suggested correction.
  val emailSuggestionPreview: @Composable () -> Unit = {
    LoginContent(
      LoginState(
        email = "user@gmial.com",
        emailSuggestion = EmailSuggestion("user@gmail.com", true),
      ),
      NoActions,
    )
  }

  /**
   * Code typed in, with four attempts left and no error shown.
   */
  val codeEnteredPreview: @Composable () -> Unit = {
    LoginContent(sentCode.copy(code = "1234", attemptsLeft = 4), NoActions)
  }

  /**
   * Wrong code: two attempts remain and the status line shows an error.
   */
  val codeErrorPreview: @Composable () -> Unit = {
    LoginContent(
      sentCode.copy(attemptsLeft = 2, resendStatus = "Код не подошёл.", resendIsError = true),
      NoActions,
    )
  }

  // No attempts left, waiting before a new code can be requested.
  val codeLockedPreview: @Composable () -> Unit = {
    LoginContent(
      sentCode.copy(
        attemptsLeft = 0,
        isCodeError = true,
        resendStatus = "Код не подошёл.",
        resendIsError = true,
        retryRemainingSeconds = 42,
      ),
      NoActions,
    )
  }
}
