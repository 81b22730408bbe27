package tech.dorvinix.dpp.ui.kit

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Один первичный ярлык: заголовок, подпись, необязательная иконка и обработчик нажатия.
 */
data class PrimaryEntry(
    val title: String,
    val meta: String = "",
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)
