/*
 * Lists navigation destinations, each pairing a fixed Russian label with an icon from DppIcons;
 * NavBar holds one of them as active.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.ui.graphics.vector.ImageVector

/** Куда ведёт нижняя навигация. */
enum class NavPlace(val label: String, val icon: ImageVector) {
    Home("Главная", DppIcons.house),
    Memory("Память", DppIcons.archive),
    Ask("Спросить", DppIcons.messageCircleQuestion),
    Add("Добавить", DppIcons.plus),
}
