package tech.dorvinix.dpp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import tech.dorvinix.dpp.ui.kit.DppColors
import tech.dorvinix.dpp.ui.kit.DppRadius
import tech.dorvinix.dpp.ui.kit.LocalDppColors
import tech.dorvinix.dpp.ui.kit.dppColors

/** Единый набор форм M3 поверх токенов. */
val DppShapes = Shapes(
    extraSmall = RoundedCornerShape(DppRadius.sm),
    small = RoundedCornerShape(DppRadius.sm),
    medium = RoundedCornerShape(DppRadius.md),
    large = RoundedCornerShape(DppRadius.lg),
    extraLarge = RoundedCornerShape(DppRadius.lg),
)

/** Схема M3 из палитры: системные компоненты берут те же цвета, что и кит. */
fun colorScheme(colors: DppColors, dark: Boolean): ColorScheme = with(colors) {
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = brand,
        onPrimary = textOnBrand,
        primaryContainer = bgSuccess,
        onPrimaryContainer = textPrimary,
        secondaryContainer = bgInfo,
        onSecondaryContainer = textPrimary,
        background = background,
        onBackground = textPrimary,
        surface = background,
        onSurface = textPrimary,
        surfaceVariant = bgSubtle,
        onSurfaceVariant = textSecondary,
        surfaceContainerLowest = background,
        surfaceContainerLow = background,
        surfaceContainer = background,
        surfaceContainerHigh = background,
        surfaceContainerHighest = bgSubtle,
        error = textDanger,
        errorContainer = bgDanger,
        outline = borderInput,
        outlineVariant = border,
    )
}

/**
 * Обёртка приложения. Поднимает палитру DppColors в [LocalDppColors]
 * и мапит её на стандартный M3 [MaterialTheme] (тонкая обёртка для
 * системных компонентов), формы — на [DppShapes], типографику — на [DppTypography].
 * По умолчанию следует системной теме.
 */
@Composable
fun DppTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette is rebuilt only when dark changes, not on every recomposition.
    val colors = remember(dark) { dppColors(dark) }
    CompositionLocalProvider(LocalDppColors provides colors) {
        // This is keyed on the palette too, so the M3 scheme is rebuilt whenever a new palette is
        // provided.
        val scheme = remember(colors, dark) { colorScheme(colors, dark) }
        // The content reads Dpp.colors and MaterialTheme built from the same palette, so kit and
        // system components match.
        MaterialTheme(colorScheme = scheme, shapes = DppShapes, typography = DppTypography, content = content)
    }
}
