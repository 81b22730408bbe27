package tech.dorvinix.dpp.login

/** Колбэки экрана логина. */
interface LoginActions {
  /**
   * Setters receive raw field text; the interface itself validates nothing.
   */
  fun setEmail(value: String)

  fun toggleInvite()

  fun setInvite(value: String)

  fun requestCode()

  fun setCode(value: String)

  fun submitCode()

  /** Пользователь принял предложенный исправленный адрес. */
  fun acceptSuggestion()

  /** Вернуться к вводу email. */
  fun changeEmail()

  fun confirmEmail()
}
