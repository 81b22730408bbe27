package tech.dorvinix.dpp.talk

/**
 * Состояние выбора неисправности: доступен ли выбор, закреплён ли он, и обработчик выбора.
 * unpin() сообщает выбор «Не то устройство».
 */
data class ProblemChoice(
    val enabled: Boolean,
    val pinned: Boolean,
    val onPick: (ProblemPick) -> Unit,
) { fun unpin() = onPick(ProblemPick("Не то устройство")) }
