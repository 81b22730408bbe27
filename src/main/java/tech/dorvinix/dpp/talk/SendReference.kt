/*
 * Exposes TalkViewModel.send, bound to one view model, as a no-argument callback.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method reference for `viewModel::send`. */
private class SendReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "send", "send()V", 0),
    Function0<Any?> {
    /**
     * Calls send on the bound instance.
     */
    override fun invoke() = (receiver as TalkViewModel).send()
}
