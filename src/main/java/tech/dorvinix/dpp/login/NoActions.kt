/*
 * Implements LoginActions as one shared object whose overrides all return Unit, so calling them
 * changes no state and starts no work.
 */
package tech.dorvinix.dpp.login

/** No-op [LoginActions]. */
internal object NoActions : LoginActions {
    override fun setEmail(value: String) = Unit
    override fun setInvite(value: String) = Unit
    override fun toggleInvite() = Unit
    override fun acceptSuggestion() = Unit
    override fun confirmEmail() = Unit
    override fun requestCode() = Unit
    override fun setCode(value: String) = Unit
    /**
     * Does nothing, even when canSubmit is true.
     */
    override fun submitCode() = Unit
    override fun changeEmail() = Unit
}
