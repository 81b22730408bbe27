/*
 * Binds TalkViewModel.draftChanged to one view model as a one-argument function that takes the new
 * draft text.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

private class DraftChangedReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    TalkViewModel::class.java,
    "draftChanged",
    "draftChanged(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * Passes the text through unchanged.
     */
    override fun invoke(draft: String) = (receiver as TalkViewModel).draftChanged(draft)
}
