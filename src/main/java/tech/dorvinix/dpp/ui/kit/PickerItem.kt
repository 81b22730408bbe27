package tech.dorvinix.dpp.ui.kit

/** id + заголовок для пикера, depth — уровень вложенности. */
data class PickerItem(val id: String, val title: String, val depth: Int = 0)
