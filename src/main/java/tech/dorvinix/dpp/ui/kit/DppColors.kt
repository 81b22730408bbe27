package tech.dorvinix.dpp.ui.kit

import androidx.compose.ui.graphics.Color

/** Палитра приложения; значения для светлой и тёмной темы даёт [dppColors]. */
data class DppColors(
    val brand: Color,
    val bgSuccess: Color,
    val bgInfo: Color,
    val bgWarning: Color,
    val bgDanger: Color,
    val bgSubtle: Color,
    val background: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textOnBrand: Color,
    val textDanger: Color,
    val border: Color,
    val borderInput: Color,
)
