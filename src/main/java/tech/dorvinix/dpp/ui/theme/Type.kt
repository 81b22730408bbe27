package tech.dorvinix.dpp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Типографика M3 по умолчанию. */
val DppTypography = Typography()

/** Надстрочник: мелкий полужирный текст с разрядкой. */
val eyebrowStyle: TextStyle = DppTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
