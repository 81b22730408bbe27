/*
 * Exposes TalkViewModel.restart, bound to one view model, as a no-argument callback.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method reference for `viewModel::restart`. */
private class RestartReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "restart", "restart()V", 0),
    Function0<Any?> {
    /**
     * Calls restart on the bound instance.
     */
    override fun invoke() = (receiver as TalkViewModel).restart()
}
