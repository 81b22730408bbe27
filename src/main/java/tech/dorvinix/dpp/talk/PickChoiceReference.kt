/*
 * Binds TalkViewModel.pick to one view model as a one-argument function that forwards each chosen
 * ProblemPick.
 */
package tech.dorvinix.dpp.talk

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method reference for `viewModel::pick`. */
private class PickChoiceReference(
    receiver: TalkViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    TalkViewModel::class.java,
    "pick",
    "pick(Ltech/dorvinix/dpp/talk/ProblemPick;)V",
    0,
),
    Function1<ProblemPick, Any?> {
    /**
     * Casts the bound receiver back before calling pick.
     */
    override fun invoke(choice: ProblemPick) = (receiver as TalkViewModel).pick(choice)
}
