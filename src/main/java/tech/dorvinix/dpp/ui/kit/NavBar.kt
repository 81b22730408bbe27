package tech.dorvinix.dpp.ui.kit

/** Нижняя навигация: активное место и обработчик выбора. */
data class NavBar(
    val active: NavPlace,
    val onSelect: (NavPlace) -> Unit,
)
