package tech.dorvinix.dpp.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.DigestKind
import tech.dorvinix.dpp.api.DigestTone
import tech.dorvinix.dpp.api.Wire.DigestEntry
import tech.dorvinix.dpp.api.Wire.DigestScreen
import tech.dorvinix.dpp.api.Wire.PropertyDigest
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.DppIcons
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.EntryCard
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.NavPlace
import tech.dorvinix.dpp.ui.kit.PrimaryEntry
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.theme.DppTheme

/** "Отзыв" — label of the feedback button. */
const val FEEDBACK_LABEL = "Отзыв"

/**
 * The home screen: the `home` screen of the fetched [PropertyDigest], rendered through [DigestTab]
 * with the search/profile/feedback actions as its footer.
 */
@Composable
fun HomeScreen(
    viewModel: DigestViewModel,
    nav: NavBar,
    onEntry: (DigestEntry) -> Unit,
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onFeedback: () -> Unit,
    banner: @Composable ColumnScope.() -> Unit,
) {
    // Selects the home screen out of the digest; other tabs pass a different picker to DigestTab.
    DigestTab(
        viewModel = viewModel,
        nav = nav,
        pick = PropertyDigest::home,
        onEntry = onEntry,
        banner = banner,
        footer = {
            HomeFooter(onSearch, onProfile, onFeedback)
        },
    )
}

/**
 * The home-only footer after the entry list: find in home memory, profile, and feedback.
 */
@Composable
fun ColumnScope.HomeFooter(
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onFeedback: () -> Unit,
) {
    // Button order here is the order on screen.
    SecondaryButton("Найти в памяти дома", onSearch)
    SecondaryButton("Профиль", onProfile)
    SecondaryButton(FEEDBACK_LABEL, onFeedback)
}

/**
 * The generic body behind every property tab. [pick] selects one of the screens of the fetched
 * [PropertyDigest]; [banner] renders in [KitScreen]'s above slot and [footer] after the
 * entry list. The digest is reloaded on every resume.
 */
@Composable
fun DigestTab(
    viewModel: DigestViewModel,
    nav: NavBar,
    pick: (PropertyDigest) -> DigestScreen,
    onEntry: (DigestEntry) -> Unit,
    banner: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    val load by viewModel.state.collectAsStateWithLifecycle()
    val refreshFailure by viewModel.refreshFailure.collectAsStateWithLifecycle()
    // Keyed on the view model, so a new view model restarts the effect. The block runs on every
    // resume, including the first one after entering the screen, so the digest is refetched each
    // time the screen returns to the foreground.
    LifecycleResumeEffect(viewModel) {
        viewModel.reload()
        // Nothing is started on resume that needs undoing, but the effect API requires this
        // callback.
        onPauseOrDispose {}
    }
    // The remembered reference keeps one retry callback per view model across recompositions,
    // rather than a new bound reference on each pass.
    DigestContent(load, refreshFailure, nav, pick, onEntry, remember(viewModel) { viewModel::retry }, banner, footer)
}

/**
 * Digest body: [load] drives the loading, failure (with retry) and ready states, while
 * [refreshFailure] is an additional error banner shown when a loaded digest stays on screen.
 * [onRetry] reissues the load.
 *
 * The screen's layout splits the entries: the primary entry becomes the hero, entries placed
 * above render in the above slot, and the rest render in order in a scrolling column.
 */
@Composable
private fun DigestContent(
    load: Load<PropertyDigest>,
    refreshFailure: String?,
    nav: NavBar,
    pick: (PropertyDigest) -> DigestScreen,
    onEntry: (DigestEntry) -> Unit,
    onRetry: () -> Unit,
    banner: @Composable ColumnScope.() -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    // Only a Ready load yields a screen. Loading and Failed leave screen and layout null, so the
    // header falls back to an empty Header(), there is no hero, and nothing renders above the
    // list.
    val screen = (load as? Load.Ready)?.value?.let(pick)
    val layout = screen?.layout()
    val header = screen?.header() ?: Header()
    // Rebuilt only when the primary entry or callback changes, keeping onClick stable between
    // recompositions.
    val primaryEntry = layout?.primary?.let { primary ->
        PrimaryEntry(
            title = primary.title,
            meta = primary.meta.orEmpty(),
            icon = DppIcons.kindIcon(primary.kind),
            onClick = remember(primary, onEntry) { { onEntry(primary) } },
        )
    }
    KitScreen(
        header = header,
        primary = primaryEntry,
        nav = nav,
        above = {
            banner()
            // Entries placed above the list.
            (layout?.above ?: emptyList()).forEach { DigestEntryCard(it, onEntry) }
        },
        content = {
            when (load) {
                // The footer still renders while loading and on failure, so the home actions stay
                // reachable without a digest.
                Load.Loading -> {
                    Progress(text = "Загружаю…")
                    footer()
                }
                is Load.Failed -> {
                    // The same onRetry backs this banner and the refresh-failure banner; both
                    // reissue the load.
                    ErrorBanner(
                        text = load.title,
                        note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                        onRetry = onRetry,
                    )
                    footer()
                }
                is Load.Ready -> {
                    // The refresh-failure banner renders only while the loaded digest stays on screen.
                    Column(
                        modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
                    ) {
                        // A refresh failure only adds a banner. The previously loaded entries stay
                        // visible below it.
                        if (refreshFailure != null) {
                            ErrorBanner(
                                text = refreshFailure,
                                note = "Ничего не изменилось. Повторите сейчас или вернитесь позже.",
                                onRetry = onRetry,
                            )
                        }
                        (layout?.entries ?: emptyList()).forEach { DigestEntryCard(it, onEntry) }
                        // Inside the scrolling column, so the footer follows the entries and
                        // scrolls with them.
                        footer()
                    }
                }
            }
        },
    )
}

/**
 * One entry card — top-level so it owns its own composable scope.
 */
@Composable
private fun DigestEntryCard(entry: DigestEntry, onEntry: (DigestEntry) -> Unit) {
    EntryCard(
        title = entry.title,
        onClick = remember(entry, onEntry) { { onEntry(entry) } },
        meta = entry.meta.orEmpty(),
        tone = entry.entryTone(),
        icon = DppIcons.kindIcon(entry.kind),
    )
}

// ───────────────────────── previews ─────────────────────────
//
// None of this ships — it only drives the preview renderer.

@Composable
private fun Preview(load: Load<PropertyDigest>, refreshFailure: String? = null) {
    DppTheme {
        // Remembered no-op callbacks keep the preview's inputs stable; nothing in a preview
        // navigates.
        val bar = NavBar(NavPlace.Home, remember { { _: NavPlace -> } })
        val onEntry = remember { { _: DigestEntry -> } }
        val onRetry = remember { { } }
        DigestContent(
            load = load,
            refreshFailure = refreshFailure,
            nav = bar,
            pick = PropertyDigest::home,
            onEntry = onEntry,
            onRetry = onRetry,
            banner = {},
            footer = {},
        )
    }
}

/**
 * The destination is derived from the kind's wire value. The preview's onEntry ignores it.
 */
private fun previewDigestEntry(kind: DigestKind, title: String, tone: DigestTone, meta: String? = null) =
    DigestEntry(rawKind = kind.wire, title = title, rawTone = tone.wire, webUrl = "https://dpp/${kind.wire}", meta = meta)

private fun previewDigest(): PropertyDigest {
    val home = DigestScreen(
        title = "Главная",
        entries = listOf(
            previewDigestEntry(DigestKind.Attention, "Требует внимания", DigestTone.Attention, "2 напоминания просрочены"),
            previewDigestEntry(DigestKind.Nameplate, "Снять шильдик", DigestTone.Primary, "Распознаем и заполним карточку"),
            previewDigestEntry(DigestKind.Continue, "Продолжить", DigestTone.Plain, "3 черновика"),
            previewDigestEntry(DigestKind.Ask, "Спросить дом", DigestTone.Plain),
            previewDigestEntry(DigestKind.Problem, "Что-то сломалось", DigestTone.Plain),
        ),
        lead = "Дом в Кратово",
    )
    // One screen fills all three slots; only home is picked here.
    return PropertyDigest(home = home, memory = home, add = home)
}

@KitPreviews
@Composable
private fun LoadingPreview() {
    Preview(Load.Loading)
}

@KitPreviews
@Composable
private fun ReadyPreview() {
    Preview(Load.Ready(previewDigest()))
}

@KitPreviews
@Composable
private fun RefreshFailedPreview() {
    // Ready plus a refresh failure shows the error banner above the loaded entries.
    Preview(Load.Ready(previewDigest()), "Нет связи с сервером.")
}

@KitPreviews
@Composable
private fun FailedPreview() {
    // A failed load shows only the banner with this title, with the empty header and no entries.
    Preview(Load.Failed("Не удалось загрузить сводку."))
}
