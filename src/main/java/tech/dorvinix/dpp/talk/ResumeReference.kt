/*
 * Exposes TalkViewModel.resume, bound to one view model, as a no-argument callback.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method reference for `viewModel::resume`. */
private class ResumeReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "resume", "resume()V", 0),
    Function0<Any?> {
    /**
     * Calls resume on the bound instance.
     */
    override fun invoke() = (receiver as TalkViewModel).resume()
}
