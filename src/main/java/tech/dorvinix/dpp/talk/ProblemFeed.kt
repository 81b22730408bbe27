/*
 * Renders one problem material in Compose, choosing the layout from its kind. Text goes to
 * Question, a photo becomes a hero-size Thumb with an optional Muted caption, and the remaining
 * kinds show only their text in small secondary type. The image cache is used only by the photo
 * branch.
 */
package tech.dorvinix.dpp.talk

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import tech.dorvinix.dpp.api.MaterialKind
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.ImageCache
import tech.dorvinix.dpp.ui.Thumb
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSize
import tech.dorvinix.dpp.ui.kit.DppSpace

private const val PHOTO_ALT = "Кадр разбора"

@Composable

fun ProblemMaterialView(material: Wire.ProblemMaterial, images: ImageCache<Bitmap>) {
    when (material.kind) {
        // A null text is passed on as an empty string, not skipped, so Question is still drawn.
        MaterialKind.Text -> Question(material.text.orEmpty())
        MaterialKind.Photo -> Column(
            verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
            horizontalAlignment = Alignment.Start,
        ) {
            Thumb(
                url = material.thumbUrl,
                images = images,
                size = DppSize.thumbHero,
                description = PHOTO_ALT,
            )
            // A caption that is null, empty or only whitespace adds nothing below the thumbnail.
            material.text?.takeIf { it.isNotBlank() }?.let { Muted(it) }
        }
        // These kinds draw nothing at all when their text is null or blank.
        MaterialKind.PickAsset,
        MaterialKind.PickPlace,
        MaterialKind.Unpin,
        MaterialKind.Unknown,
        -> material.text?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = Dpp.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
