/*
 * Defines the kit's design tokens. dppColors builds a palette by taking either the light or the
 * dark value of each pair. The spacing, size and radius objects hold fixed dp constants used by
 * components such as ScreenHeader.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Палитра: каждая пара — светлое и тёмное значение.
fun dppColors(dark: Boolean): DppColors {
  fun pick(light: Long, darkValue: Long) = Color(if (dark) darkValue else light)
  // Arguments are positional, so their order must follow the DppColors constructor, and moving one
  // pair changes which color each parameter receives.
  return DppColors(
    pick(0xFF2E6B57, 0xFF8CCFB3),
    pick(0xFFE3F1EB, 0xFF245546),
    pick(0xFFE5F1FA, 0xFF1D3A4F),
    pick(0xFFFFF2C8, 0xFF4A3D12),
    pick(0xFFFCE8E8, 0xFF5C1F1F),
    pick(0xFFF1F3F5, 0xFF262B2F),
    pick(0xFFFFFFFF, 0xFF15191C),
    pick(0xFF1F2429, 0xFFE6E9EB),
    pick(0xFF6B737A, 0xFFA7AFB5),
    pick(0xFFFFFFFF, 0xFF0B3326),
    pick(0xFFA63B3B, 0xFFF2B8B8),
    pick(0xFFE3E7EA, 0xFF3A4146),
    pick(0xFF848D94, 0xFF6B747B),
  )
}

/**
 * Текущая палитра; по умолчанию светлая.
 */
val LocalDppColors: ProvidableCompositionLocal<DppColors> = staticCompositionLocalOf { dppColors(dark = false) }

/** Отступы: шаг 4 dp. */
object DppSpace {
  val s1 = 4.dp
  val s2 = 8.dp
  val s3 = 12.dp
  val s4 = 16.dp
  val s5 = 20.dp
  val s6 = 24.dp
}

/** Размеры элементов. */
object DppSize {
  val hairline = 1.dp
  /** Минимальная сторона области нажатия. */
  val touch = 48.dp
  /**
   * Equal to touch, so a button of this height meets the minimum tap area.
   */
  val button = 48.dp
  /** Наибольшая ширина колонки экрана. */
  val content = 600.dp
  val entry = 64.dp
  val entryCompact = 72.dp
  val icon = 24.dp
  /**
   * Smaller than icon; ScreenHeader uses it for the back arrow beside small text.
   */
  val iconInline = 18.dp
  val iconTile = 40.dp
  val spinner = 20.dp
  val spinnerStroke = 2.dp
  val tab = 56.dp
  val tabGap = 4.dp
  val thumb = 40.dp
  val thumbMd = 48.dp
  val thumbLg = 52.dp
  val thumbTile = 104.dp
  val thumbHero = 160.dp
}

/** Скругления углов. */
object DppRadius {
  val sm = 8.dp
  val md = 12.dp
  val lg = 16.dp
}
