/*
 * Exposes TalkViewModel.rebuild, bound to one view model, as a no-argument function.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The zero arity matches rebuild()V.
 */
private class RebuildReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "rebuild", "rebuild()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as TalkViewModel).rebuild()
}
