/*
 * Binds TalkViewModel.retry to one view model as a no-argument function.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The zero arity matches retry()V.
 */
private class RetryReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(0, receiver, TalkViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as TalkViewModel).retry()
}
