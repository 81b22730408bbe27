/*
 * Turns a Header into a list of rows and draws them as a full-width column. Header.rows decides
 * which rows exist and in what order, while ScreenHeader only maps each HeaderRow variant to a
 * text style and color, so adding a row kind means changing both. The back row is the only
 * interactive part, and Eyebrow can also be used on its own.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.util.Locale
import tech.dorvinix.dpp.ui.theme.eyebrowStyle

/**
 * Строки шапки в порядке показа: назад → eyebrow → title → lead → note.
 * Пустые тексты и отсутствующая ссылка «назад» пропускаются.
 */
internal fun Header.rows(): List<HeaderRow> = buildList {
  // Reading back into a local lets the null check narrow it to non-null for HeaderRow.Back.
  val back = back
  if (back != null) add(HeaderRow.Back(back))
  if (eyebrow.isNotEmpty()) add(HeaderRow.Eyebrow(eyebrow))
  if (title.isNotEmpty()) add(HeaderRow.Title(title))
  if (lead.isNotEmpty()) add(HeaderRow.Lead(lead))
  if (note.isNotEmpty()) add(HeaderRow.Note(note))
}

/**
 * Шапка экрана: ссылка «назад» → eyebrow → title → lead → note с интервалом
 * [DppSpace.s2]. Заголовок размечен как `heading()` для скринридеров.
 */
@Composable
fun ScreenHeader(header: Header, modifier: Modifier = Modifier) {
  val colors = Dpp.colors
  val typo = MaterialTheme.typography
  // spacedBy puts the gap only between children, so skipped rows leave no empty space, and a
  // header with every field empty draws an empty column.
  Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DppSpace.s2)) {
    header.rows().forEach { row ->
      when (row) {
        is HeaderRow.Back -> Row(
          Modifier
            .sizeIn(minWidth = DppSize.touch, minHeight = DppSize.touch)
            .clickable(role = Role.Button, onClick = row.link.onClick),
          horizontalArrangement = Arrangement.spacedBy(DppSpace.s1),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The icon has no description because the label beside it is read instead, and clickable
          // merges the row's children into one button for accessibility.
          Icon(
            DppIcons.arrowLeft,
            contentDescription = null,
            Modifier.size(DppSize.iconInline),
            tint = colors.brand,
          )
          Text(row.link.label, color = colors.brand, style = typo.bodySmall)
        }
        is HeaderRow.Eyebrow -> Eyebrow(row.text)
        is HeaderRow.Title -> Text(
          row.text,
          Modifier.semantics { heading() },
          color = colors.textPrimary,
          style = typo.headlineSmall,
        )
        is HeaderRow.Lead -> Text(row.text, color = colors.textPrimary, style = typo.bodyLarge)
        is HeaderRow.Note -> Text(row.text, color = colors.textSecondary, style = typo.bodySmall)
      }
    }
  }
}

/**
 * Надстрочник: текст приводится к верхнему регистру через [Locale.ROOT]
 * и рисуется цветом бренда.
 */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
  // Locale.ROOT keeps uppercasing independent of the device locale, so letters such as i do not
  // take locale-specific forms.
  Text(text.uppercase(Locale.ROOT), modifier, color = Dpp.colors.brand, style = eyebrowStyle)
}
