package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method reference for `viewModel::rebuild`, used as a retry action. */
private class RebuildRetryReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "rebuild", "rebuild()V", 0),
    Function0<Any?> {
    /**
     * The cast always holds, because the bound receiver is a TalkViewModel.
     */
    override fun invoke() = (receiver as TalkViewModel).rebuild()
}
