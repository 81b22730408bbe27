package tech.dorvinix.dpp.ui.kit

/** Вариант фото: id, подпись и необязательная ссылка на превью. */
data class PhotoOption(val id: String, val label: String, val thumbUrl: String?)
