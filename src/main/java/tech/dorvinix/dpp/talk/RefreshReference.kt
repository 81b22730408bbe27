/*
 * Exposes TalkViewModel.refresh, bound to one view model, as a no-argument function.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The zero arity matches refresh()V.
 */
private class RefreshReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as TalkViewModel).refresh()
}
