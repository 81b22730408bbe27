/*
 * Maps the app's own icon names onto the rounded Material icon set, so screens ask for an icon by
 * that name rather than by a Material one. kindIcon turns a digest entry's kind into one of these
 * icons. Several kinds share an icon, and Unknown gets none, so a caller must handle a null result
 * and draw the entry without an icon.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ContactSupport
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.AssignmentTurnedIn
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Power
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.vector.ImageVector
import tech.dorvinix.dpp.api.DigestKind

/** Иконки приложения: скруглённый набор Material. */
object DppIcons {
    val archive: ImageVector = Icons.Rounded.Archive
    /**
     * ArrowBack and ContactSupport come from the auto-mirrored set, so they flip in right-to-left
     * layouts; the other icons keep one direction.
     */
    val arrowLeft: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack
    val bell: ImageVector = Icons.Rounded.Notifications
    val clipboardCheck: ImageVector = Icons.Rounded.AssignmentTurnedIn
    val fileText: ImageVector = Icons.Rounded.Description
    val house: ImageVector = Icons.Rounded.Home
    val link: ImageVector = Icons.Rounded.Link
    val messageCircleQuestion: ImageVector = Icons.AutoMirrored.Rounded.ContactSupport
    val notebookPen: ImageVector = Icons.Rounded.EditNote
    val penLine: ImageVector = Icons.Rounded.Edit
    val plug: ImageVector = Icons.Rounded.Power
    val plus: ImageVector = Icons.Rounded.Add
    val scanLine: ImageVector = Icons.Rounded.DocumentScanner
    val sparkles: ImageVector = Icons.Rounded.AutoAwesome
    val triangleAlert: ImageVector = Icons.Rounded.Warning
    val wrench: ImageVector = Icons.Rounded.Build

    /** Иконка записи сводки по её виду; для неизвестного вида иконки нет. */
    fun kindIcon(kind: DigestKind): ImageVector? = when (kind) {
        DigestKind.Continue -> clipboardCheck
        // Four kinds share the warning triangle: Attention, Problem, Incidents and AddIncident.
        DigestKind.Attention, DigestKind.Problem, DigestKind.Incidents, DigestKind.AddIncident -> triangleAlert
        DigestKind.Ask -> messageCircleQuestion
        DigestKind.Memory -> archive
        DigestKind.Invite -> link
        DigestKind.Assets -> plug
        DigestKind.Locations -> house
        DigestKind.Works -> wrench
        DigestKind.Reminders -> bell
        DigestKind.Notes -> notebookPen
        DigestKind.Documents, DigestKind.AddDocument -> fileText
        // Media and Photos take the Material image icon directly; no named field holds it.
        DigestKind.Media, DigestKind.Photos -> Icons.Rounded.Image
        DigestKind.Recognize, DigestKind.Nameplate -> scanLine
        DigestKind.AddWork -> penLine
        DigestKind.AssetNew -> plus
        // This null is the only way the function returns no icon.
        DigestKind.Unknown -> null
    }
}
