/*
 * Renders the top entry of AppViewModel's screen stack and wires each screen to its view models
 * and navigation. AppRoot keys every entry by depth and screen, prunes stores whose keys left the
 * stack, starts the update check and the speech refresh, and provides the dictation flag. Shell
 * then picks the screen and builds its view models through vm, inside the current entry's store.
 * Navigation goes through open, replace, app.back and app.tab, so the callbacks handed to view
 * models decide where the stack goes after a save, merge or sign-in.
 */
package tech.dorvinix.dpp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import tech.dorvinix.dpp.AppGraph
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.AppViewModel
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.asset.AssetFormScreen
import tech.dorvinix.dpp.asset.AssetFormViewModel
import tech.dorvinix.dpp.asset.AssetHistory
import tech.dorvinix.dpp.asset.AssetScreen
import tech.dorvinix.dpp.asset.AssetViewModel
import tech.dorvinix.dpp.asset.FormMode
import tech.dorvinix.dpp.asset.MergeScreen
import tech.dorvinix.dpp.asset.MergeViewModel
import tech.dorvinix.dpp.asset.MergedScreen
import tech.dorvinix.dpp.asset.MergedViewModel
import tech.dorvinix.dpp.asset.ModelScheduleScreen
import tech.dorvinix.dpp.asset.ModelScheduleViewModel
import tech.dorvinix.dpp.asset.manualUpload
import tech.dorvinix.dpp.backLabel
import tech.dorvinix.dpp.capture.CaptureScreen
import tech.dorvinix.dpp.capture.CaptureViewModel
import tech.dorvinix.dpp.capture.RecognizeScreen
import tech.dorvinix.dpp.capture.RecognizeViewModel
import tech.dorvinix.dpp.capture.UploadScreen
import tech.dorvinix.dpp.capture.UploadViewModel
import tech.dorvinix.dpp.confirm.ConfirmScreen
import tech.dorvinix.dpp.confirm.ConfirmViewModel
import tech.dorvinix.dpp.documents.DocumentFormScreen
import tech.dorvinix.dpp.documents.DocumentFormViewModel
import tech.dorvinix.dpp.documents.DocumentsScreen
import tech.dorvinix.dpp.documents.DocumentsViewModel
import tech.dorvinix.dpp.documents.ScheduleScreen
import tech.dorvinix.dpp.documents.ScheduleViewModel
import tech.dorvinix.dpp.documents.SystemFileOpener
import tech.dorvinix.dpp.feedbackKey
import tech.dorvinix.dpp.hasBackLink
import tech.dorvinix.dpp.home.AddScreen
import tech.dorvinix.dpp.home.AssetsScreen
import tech.dorvinix.dpp.home.AssetsViewModel
import tech.dorvinix.dpp.home.AttentionScreen
import tech.dorvinix.dpp.home.AttentionViewModel
import tech.dorvinix.dpp.home.DigestViewModel
import tech.dorvinix.dpp.home.EntryRoute
import tech.dorvinix.dpp.home.HomeScreen
import tech.dorvinix.dpp.home.MemoryScreen
import tech.dorvinix.dpp.home.PropertiesScreen
import tech.dorvinix.dpp.home.PropertiesViewModel
import tech.dorvinix.dpp.home.PropertyFormScreen
import tech.dorvinix.dpp.home.PropertyFormViewModel
import tech.dorvinix.dpp.home.SearchScreen
import tech.dorvinix.dpp.home.SearchViewModel
import tech.dorvinix.dpp.home.entryRoute
import tech.dorvinix.dpp.home.navPlace
import tech.dorvinix.dpp.home.screen
import tech.dorvinix.dpp.improve.ImproveScreen
import tech.dorvinix.dpp.improve.ImproveViewModel
import tech.dorvinix.dpp.login.LoginScreen
import tech.dorvinix.dpp.login.LoginViewModel
import tech.dorvinix.dpp.media.GalleryScreen
import tech.dorvinix.dpp.media.GalleryViewModel
import tech.dorvinix.dpp.media.PhotoScreen
import tech.dorvinix.dpp.media.PhotoViewModel
import tech.dorvinix.dpp.memory.IncidentFormScreen
import tech.dorvinix.dpp.memory.IncidentFormViewModel
import tech.dorvinix.dpp.memory.IncidentsScreen
import tech.dorvinix.dpp.memory.IncidentsViewModel
import tech.dorvinix.dpp.memory.NoteFormScreen
import tech.dorvinix.dpp.memory.NoteFormViewModel
import tech.dorvinix.dpp.memory.NotesScreen
import tech.dorvinix.dpp.memory.NotesViewModel
import tech.dorvinix.dpp.memory.WorkFormScreen
import tech.dorvinix.dpp.memory.WorkFormViewModel
import tech.dorvinix.dpp.memory.WorksScreen
import tech.dorvinix.dpp.memory.WorksViewModel
import tech.dorvinix.dpp.places.PlaceScreen
import tech.dorvinix.dpp.places.PlaceViewModel
import tech.dorvinix.dpp.places.PlacesScreen
import tech.dorvinix.dpp.places.PlacesViewModel
import tech.dorvinix.dpp.profile.FeedbackScreen
import tech.dorvinix.dpp.profile.FeedbackViewModel
import tech.dorvinix.dpp.profile.ProfileScreen
import tech.dorvinix.dpp.profile.ProfileViewModel
import tech.dorvinix.dpp.propertyId
import tech.dorvinix.dpp.reminders.ReminderEditScreen
import tech.dorvinix.dpp.reminders.ReminderEditViewModel
import tech.dorvinix.dpp.reminders.RemindersScreen
import tech.dorvinix.dpp.reminders.RemindersViewModel
import tech.dorvinix.dpp.share.ChooserSharer
import tech.dorvinix.dpp.share.ShareScreen
import tech.dorvinix.dpp.share.ShareViewModel
import tech.dorvinix.dpp.talk.AskHelpAction
import tech.dorvinix.dpp.talk.TalkScreen
import tech.dorvinix.dpp.talk.TalkViewModel
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.NavBar
import tech.dorvinix.dpp.ui.kit.NavPlace
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.update.UpdateBanner
import tech.dorvinix.dpp.update.openDownload
import tech.dorvinix.dpp.voice.LocalSpeech
import tech.dorvinix.dpp.voice.MicSource
import tech.dorvinix.dpp.voice.VoiceViewModel

/**
 * The shell: shows the screen on top of [app]'s stack. Each stack entry gets its own
 * ViewModelStore from [ScreenStores], dropped once the entry leaves the stack.
 */
@Composable
fun AppRoot(app: AppViewModel, graph: AppGraph) {
    val stack by app.screens.collectAsStateWithLifecycle()
    // Fetched before ScreenScope, so ScreenStores lives in the outer owner rather than in any
    // entry's store, and keeps the entry stores across recompositions.
    val stores: ScreenStores = viewModel()
    val images = remember(graph) {
        // Made once per graph: decodes fetched bytes with BitmapFactory and weighs each bitmap by
        // its byteCount.
        ImageCache<Bitmap>(graph.client, { BitmapFactory.decodeByteArray(it, 0, it.size) }, { it.byteCount })
    }
    // Provided below as LocalSpeech, so screens read it without taking it as a parameter.
    val speech by graph.speech.collectAsStateWithLifecycle()
    // Depth is part of the key, so the same screen twice on the stack gets two stores. E.g. a
    // stack of three gives keys starting 0:, 1: and 2:; popping the top removes the 2: key.
    val keys = stack.mapIndexed { depth, screen -> "$depth:$screen" }
    // Runs whenever the key list changes, dropping the stores, and so the view models, of entries
    // that left the stack.
    LaunchedEffect(keys) { stores.keepOnly(keys.toSet()) }
    // Checks for an update once while AppRoot stays composed; the effect's key never changes.
    LaunchedEffect(Unit) { graph.updates.check() }
    // Counts as signed in when the top screen belongs to a property or the stack starts at the
    // property list; last() and first() need a non-empty stack.
    val signedIn = stack.last().propertyId != null || stack.first() == AppScreen.Properties
    // Refreshes the dictation flag each time signedIn turns true, not on every recomposition.
    LaunchedEffect(signedIn) { if (signedIn) refreshSpeech(graph) }
    // Enabled only with more than one entry; at the root the system Back is left alone.
    BackHandler(enabled = stack.size > 1) { app.back() }
    CompositionLocalProvider(LocalSpeech provides speech) {
        // The top entry's key picks the store that vm and voice create in. A factory runs only
        // when that store holds no view model of its class, so values a factory captures at first
        // composition stay fixed afterwards.
        ScreenScope(stores, keys.last()) {
            Shell(app, graph, stores, images, stack, keys)
        }
    }
}

/** One screen of the stack, with its view models created in its own store. */
@Composable
private fun Shell(
    app: AppViewModel,
    graph: AppGraph,
    stores: ScreenStores,
    images: ImageCache<Bitmap>,
    stack: List<AppScreen>,
    keys: List<String>,
) {
    val screen = stack.last()
    // Used for download links and as the sharer's context; voice and documents take its
    // application context instead.
    val context = LocalContext.current
    val client = graph.client
    // Remembered per AppViewModel, so the callbacks handed to screens stay the same object across
    // recompositions.
    val open = remember(app) { OpenScreen(app) }
    val replace = remember(app) { ReplaceScreen(app) }
    // The entry just below the top, or null at the root; it labels the back link.
    val previous = stack.getOrNull(stack.size - 2)
    val backLink = BackLink(previous?.backLabel() ?: "Назад") { app.back() }
    // back is null at the root or when the screen has no back link of its own; backLink is always
    // built and some screens use it directly.
    val back = backLink.takeIf { previous != null && screen.hasBackLink() }
    // An empty id for screens that carry no property.
    val p = screen.propertyId.orEmpty()
    val navBar = screen.navPlace()?.let { place -> NavBar(place) { app.tab(it.screen(p)) } }
    // navBar is null for screens with no place in the bar; nav falls back to the Home place for
    // screens that always show a bar.
    val nav = navBar ?: NavBar(NavPlace.Home) { app.tab(it.screen(p)) }
    // Feedback is tagged with the key of the screen it was opened from.
    val feedback = { open(AppScreen.Feedback(screen.feedbackKey())) }
    val update by graph.updates.state.collectAsStateWithLifecycle()
    // Shown only when a newer release exists and its banner flag is on; dismissing passes that
    // release's version code to the checker.
    val banner: @Composable ColumnScope.() -> Unit = {
        update.available?.takeIf { update.banner }?.let { release ->
            UpdateBanner(release, { openDownload(context, release.downloadUrl) }, { graph.updates.dismiss(release.versionCode) })
        }
    }
    // Routes a digest entry: Open pushes a screen, Tab switches tabs within the same property, and
    // Web opens the URL outside the app.
    val onEntry = { entry: Wire.DigestEntry ->
        when (val route = entryRoute(entry, screen)) {
            is EntryRoute.Open -> open(route.screen)
            is EntryRoute.Tab -> app.tab(route.place.screen(p))
            is EntryRoute.Web -> openDownload(context, route.url)
        }
    }
    when (screen) {
        AppScreen.Starting -> Progress("Загружаю…")
        // SignedInAction becomes LoginViewModel's onSignedIn, run once the session is saved.
        AppScreen.Login -> LoginScreen(vm { LoginViewModel(client, graph.session, SignedInAction(app)) })
        is AppScreen.Upgrade -> UpgradeScreen(screen.url)
        // Both the list's onOpen and the view model's own callback push the chosen property's
        // home.
        AppScreen.Properties -> PropertiesScreen(
            vm { PropertiesViewModel(client) { open(AppScreen.Home(it)) } },
            onOpen = { open(AppScreen.Home(it)) },
            onCreate = { open(AppScreen.PropertyNew) },
            onProfile = { open(AppScreen.Profile) },
            banner = banner,
        )
        // replace rather than open: the form's entry gives way to the new property's home, so Back
        // does not return to a finished form.
        AppScreen.PropertyNew -> PropertyFormScreen(
            vm { PropertyFormViewModel(client, { replace(AppScreen.Home(it.id.toString())) }) },
            backLink,
        )
        // SignOutEverywhereAction goes into the view model, while the plain SignOutAction is a
        // screen callback.
        AppScreen.Profile -> ProfileScreen(
            vm { ProfileViewModel(client, SignOutEverywhereAction(app)) },
            back,
            onOpen = { open(AppScreen.Home(it)) },
            onCreate = { open(AppScreen.PropertyNew) },
            onSignOut = SignOutAction(app),
            onFeedback = feedback,
            version = "Версия ${graph.versionName} (${graph.versionCode})",
            update = update.available,
            onUpdate = { update.available?.let { openDownload(context, it.downloadUrl) } },
        )
        is AppScreen.Feedback -> FeedbackScreen(vm { FeedbackViewModel(client, screen.screen) }, backLink) { app.back() }
        is AppScreen.Home -> HomeScreen(
            vm { DigestViewModel(client, p) }, nav, onEntry,
            onSearch = { open(AppScreen.Search(p)) },
            onProfile = { open(AppScreen.Profile) },
            onFeedback = feedback,
            banner = banner,
        )
        is AppScreen.Memory -> MemoryScreen(vm { DigestViewModel(client, p) }, nav, onEntry, feedback)
        is AppScreen.Add -> AddScreen(vm { DigestViewModel(client, p) }, nav, onEntry, feedback)
        is AppScreen.Search -> {
            // The dictation target is this same view model, so voice is built after it.
            val search = vm { SearchViewModel(client, p) }
            SearchScreen(search, voice(graph, Surface.Search, p, SearchDictation(search)), p, images, back, navBar, open)
        }
        is AppScreen.Attention -> AttentionScreen(
            vm { AttentionViewModel(client, p) }, p, back, navBar,
            onDone = { open(AppScreen.WorkNew(p, reminderId = it)) },
            onOpen = open,
        )
        is AppScreen.Assets -> AssetsScreen(
            vm { AssetsViewModel(client, p) }, images, back, navBar,
            onOpen = { open(AppScreen.Asset(p, it)) },
            onAdd = { open(AppScreen.AssetNew(p)) },
            onImprove = { open(AppScreen.Improve(p)) },
            onCapture = { open(AppScreen.Capture(p, Purpose.Nameplate, screen)) },
            onAsk = { open(AppScreen.Talk(p, Surface.Ask)) },
            onProblem = { open(AppScreen.Talk(p, Surface.Problem)) },
        )
        is AppScreen.Asset -> {
            val a = screen.assetId
            // When this asset is merged, the surviving card replaces this one, so Back never lands
            // on the gone id.
            AssetScreen(
                vm { AssetViewModel(client, p, a, onMerged = { replace(AppScreen.Asset(p, it.id)) }) },
                images, back, navBar,
                onEdit = { open(AppScreen.AssetEdit(p, a)) },
                onMerge = { open(AppScreen.Merge(p, a)) },
                onCapture = { open(AppScreen.Capture(p, Purpose.Nameplate, screen, a)) },
                onAsk = { open(AppScreen.Talk(p, Surface.Ask, a)) },
                onProblem = { open(AppScreen.Talk(p, Surface.Problem, a)) },
                onPhoto = { open(AppScreen.Photo(p, it)) },
                onModelSchedule = { open(AppScreen.ModelSchedule(p, a)) },
                history = AssetHistory(
                    onWorks = { open(AppScreen.Works(p, a)) },
                    onIncidents = { open(AppScreen.Incidents(p, a)) },
                    onNotes = { open(AppScreen.Notes(p, a)) },
                    onDocuments = { open(AppScreen.Documents(p, a)) },
                    onReminders = { open(AppScreen.Reminders(p, a)) },
                    onShare = { open(AppScreen.Share(p, ShareScope.Asset, a)) },
                    onUploadManual = { open(manualUpload(p, a)) },
                ),
            )
        }
        is AppScreen.AssetNew -> AssetFormScreen(
            vm {
                // The draft slot lives in ScreenStores rather than in this entry's view model and
                // is keyed by property, so two new-card screens for one property share one draft.
                AssetFormViewModel(
                    client, p, FormMode.New, { replace(AppScreen.Asset(p, it.id)) },
                    draft = stores.drafts.slot("asset_new:$p"),
                )
            },
            "Новая карточка", images, back, navBar,
        )
        is AppScreen.AssetEdit -> AssetFormScreen(
            vm {
                // Back on the card below, read afresh: its store (and the old copy) is dropped.
                AssetFormViewModel(
                    client, p, FormMode.Edit(screen.assetId), { stores.drop(keys[keys.size - 2]); app.back() },
                    draft = stores.drafts.slot("asset_edit:${screen.assetId}"),
                )
            },
            "Исправить сведения", images, back, navBar,
        )
        is AppScreen.Merge -> MergeScreen(
            vm {
                // The merged-away card below goes with this screen, so Back from the merged page, and
                // from the card that page opens, goes to the screen that was below that card.
                MergeViewModel(client, p, screen.assetId) {
                    // Order matters: back pops this screen, then replace puts the merged page
                    // where the merged-away card stood.
                    app.back()
                    replace(AppScreen.Merged(p, screen.assetId, it.target.id, it.target.title))
                }
            },
            backLink, nav,
        )
        is AppScreen.Merged -> MergedScreen(
            vm { MergedViewModel(client, p, screen.assetId) { replace(AppScreen.Asset(p, it.source.id)) } },
            screen.targetTitle, backLink, nav,
        ) { replace(AppScreen.Asset(p, screen.targetId)) }
        is AppScreen.ModelSchedule -> ModelScheduleScreen(
            vm {
                // Back on the card below, read afresh (its store dropped), so the offer it showed goes.
                val toCard: () -> Unit = { stores.drop(keys[keys.size - 2]); app.back() }
                // toCard serves both callbacks, so either way out of the schedule screen re-reads
                // the card below.
                ModelScheduleViewModel(client, p, screen.assetId, { toCard() }, toCard)
            },
            back, navBar,
        )
        is AppScreen.Places -> PlacesScreen(vm { PlacesViewModel(client, p) }, back, navBar) {
            // Each place opens on top, so nested places stack and Back climbs out one level at a
            // time.
            open(AppScreen.Place(p, it))
        }
        is AppScreen.Place -> PlaceScreen(
            vm { PlaceViewModel(client, p, screen.locationId) }, images, backLink, nav,
            onPlace = { open(AppScreen.Place(p, it)) },
            onAsset = { open(AppScreen.Asset(p, it)) },
        )
        is AppScreen.Improve -> ImproveScreen(
            vm { ImproveViewModel(client, p) }, images, back, navBar,
            onPlaces = { open(AppScreen.Places(p)) },
            onDone = { app.back() },
        )
        is AppScreen.Capture -> {
            // A batch of photos started from Upload goes into that screen's own view model.
            val pack = if (screen.returnTo is AppScreen.Upload && previous == screen.returnTo) {
                // Returns the Upload entry's existing UploadViewModel from that entry's store, so
                // photos land in its batch; the factory runs only if that store holds none.
                viewModel(viewModelStoreOwner = rememberStoreOwner(stores, keys[keys.size - 2])) {
                    UploadViewModel(client, p, onConfirm = { open(AppScreen.Confirm(p, it)) })
                }
            } else null
            // pack is null unless the capture came from an Upload directly below; otherwise the
            // screen handles its photos itself.
            CaptureScreen(
                vm {
                    // onConfirm replaces the capture with the confirm screen, so Back from
                    // confirming skips the camera.
                    CaptureViewModel(
                        client, p, screen.purpose, AttachAction(app), screen.assetId,
                        onConfirm = { replace(AppScreen.Confirm(p, it)) },
                    )
                },
                backLink, pack,
            )
        }
        is AppScreen.Upload -> UploadScreen(
            vm { UploadViewModel(client, p, onConfirm = { open(AppScreen.Confirm(p, it)) }) }, back, navBar,
        ) { open(AppScreen.Capture(p, Purpose.Photo, screen)) }
        is AppScreen.Recognize -> RecognizeScreen(
            vm { RecognizeViewModel(client, p) { replace(AppScreen.Confirm(p, it)) } }, backLink, nav,
        )
        is AppScreen.Confirm -> ConfirmScreen(
            vm { ConfirmViewModel(client, p, screen.draftId, onSchedule = { open(AppScreen.Schedule(p, it)) }) },
            images, back, navBar,
        ) { open(AppScreen.Improve(p)) }
        is AppScreen.Gallery -> GalleryScreen(vm { GalleryViewModel(client, p) }, images, back, navBar) {
            open(AppScreen.Photo(p, it))
        }
        is AppScreen.Photo -> PhotoScreen(vm { PhotoViewModel(client, p, screen.mediaId) }, images, back, navBar)
        is AppScreen.Works -> WorksScreen(
            vm { WorksViewModel(client, p, screen.assetId, onMerged = { replace(AppScreen.Works(p, it.id)) }) },
            screen.assetId != null, backLink, nav,
            onAdd = { open(AppScreen.WorkNew(p, screen.assetId)) },
            onOpenAsset = { open(AppScreen.Asset(p, it)) },
        )
        is AppScreen.WorkNew -> {
            // Opened from Attention and Reminders with the id of the item marked done; the form
            // closes itself with app.back().
            val work = vm { WorkFormViewModel(client, p, screen.assetId, { app.back() }, screen.reminderId) }
            WorkFormScreen(work, voice(graph, Surface.Work, p, WorkFormDictation(work)), backLink, nav)
        }
        is AppScreen.Incidents -> IncidentsScreen(
            vm { IncidentsViewModel(client, p, screen.assetId, onMerged = { replace(AppScreen.Incidents(p, it.id)) }) },
            screen.assetId != null, back, navBar,
            onAdd = { open(AppScreen.IncidentNew(p, screen.assetId)) },
            onOpenAsset = { open(AppScreen.Asset(p, it)) },
            onOpenPlace = { open(AppScreen.Place(p, it)) },
            onOpen = open,
        )
        is AppScreen.IncidentNew -> {
            // onSaved does nothing, and onShare replaces the form with the screen it names, so
            // Back from sharing skips the saved form.
            val incident = vm {
                IncidentFormViewModel(
                    client, p, screen.assetId, screen.prefill,
                    onSaved = {}, onDone = { app.back() }, onShare = { replace(it) },
                )
            }
            IncidentFormScreen(incident, voice(graph, Surface.Incident, p, IncidentFormDictation(incident)), back, navBar)
        }
        is AppScreen.Notes -> NotesScreen(
            vm { NotesViewModel(client, p, screen.assetId, onMerged = { replace(AppScreen.Notes(p, it.id)) }) },
            images, screen.assetId != null, backLink, nav,
            onAdd = { open(AppScreen.NoteNew(p, screen.assetId)) },
            onOpenAsset = { open(AppScreen.Asset(p, it)) },
            onOpenPlace = { open(AppScreen.Place(p, it)) },
        )
        is AppScreen.NoteNew -> {
            val note = vm {
                // The draft key includes the source turn, so notes started from different answers
                // keep separate drafts; a null asset or turn appears as "null" in the key.
                NoteFormViewModel(
                    client, p, screen.assetId, screen.title, screen.body, { app.back() },
                    screen.origin, screen.sourceTurn, stores.drafts.slot("note:$p:${screen.assetId}:${screen.sourceTurn}"),
                )
            }
            NoteFormScreen(note, voice(graph, Surface.Note, p, NoteFormDictation(note)), images, back, navBar)
        }
        is AppScreen.Documents -> DocumentsScreen(
            vm {
                // Given the application context rather than the screen's, as the view model may
                // outlive this composition.
                DocumentsViewModel(
                    client, SystemFileOpener(context.applicationContext), p, screen.assetId,
                    onMerged = { replace(AppScreen.Documents(p, it.id)) },
                )
            },
            images, screen.assetId != null, back, navBar,
            onAdd = { open(AppScreen.DocumentNew(p, screen.assetId)) },
            onOpenAsset = { open(AppScreen.Asset(p, it)) },
            onSchedule = { open(AppScreen.Schedule(p, it)) },
        )
        is AppScreen.DocumentNew -> DocumentFormScreen(
            vm { DocumentFormViewModel(client, p, screen.assetId, screen.type, { app.back() }) }, back, navBar,
        )
        is AppScreen.Schedule -> ScheduleScreen(
            vm { ScheduleViewModel(client, p, screen.documentId) }, back, navBar,
            onDocuments = { open(AppScreen.Documents(p)) },
            onReminders = { open(AppScreen.Reminders(p, it)) },
        )
        is AppScreen.Reminders -> RemindersScreen(
            vm { RemindersViewModel(client, p, screen.assetId, onMerged = { replace(AppScreen.Reminders(p, it.id)) }) },
            screen.assetId != null, back, navBar,
            onDone = { open(AppScreen.WorkNew(p, screen.assetId, it)) },
            onEdit = { open(AppScreen.ReminderEdit(p, it, screen.assetId)) },
            onOpenAsset = { open(AppScreen.Asset(p, it)) },
        )
        is AppScreen.ReminderEdit -> ReminderEditScreen(
            vm { ReminderEditViewModel(client, p, screen.reminderId, screen.assetId, { app.back() }) }, backLink, nav,
        )
        is AppScreen.Talk -> {
            val talk = vm { TalkViewModel(client, screen.surface, p, screen.assetId, screen.question) }
            // Both effects restart only when the view model itself changes, so recompositions
            // neither refresh the thread again nor collect attachments twice.
            LaunchedEffect(talk) { refreshTalk(talk) }
            LaunchedEffect(talk) { collectAttachments(app, talk) }
            TalkScreen(
                talk, voice(graph, screen.surface, p, TalkDictation(talk)), images,
                onPhoto = { open(AppScreen.Capture(p, Purpose.Problem, screen)) },
                back = backLink, nav = navBar, onOpen = open,
                onHelp = {
                    when (it) {
                        // Confirm opens the check list on top of the thread; Add switches to the
                        // Add tab instead of stacking.
                        AskHelpAction.Confirm -> open(AppScreen.Confirm(p))
                        AskHelpAction.Add -> app.tab(AppScreen.Add(p))
                    }
                },
            )
        }
        is AppScreen.Share -> ShareScreen(
            vm {
                // ChooserSharer adds FLAG_ACTIVITY_NEW_TASK only when this context is not an
                // activity.
                ShareViewModel(
                    client, ChooserSharer(context), p, screen.scope, screen.scopeId,
                    onMerged = { replace(AppScreen.Share(p, screen.scope, it.id)) },
                )
            },
            back, navBar,
        ) {
            // The trailing action opens the shared asset's card, or the property's incident list
            // for any other scope.
            open(
                if (screen.scope == ShareScope.Asset) AppScreen.Asset(p, screen.scopeId)
                else AppScreen.Incidents(p),
            )
        }
    }
}

/** The screen's view model, created once in the screen's own store. */
@Composable
private inline fun <reified T : ViewModel> vm(noinline create: () -> T): T = viewModel { create() }

/** Dictation for a form or a thread: the recognised text goes to [onText]. */
@Composable
private fun voice(graph: AppGraph, surface: Surface, propertyId: String, onText: (String) -> Unit): VoiceViewModel {
    val context = LocalContext.current.applicationContext
    // The fixed key gives each screen's store one VoiceViewModel; its factory runs once, so the
    // surface and onText from the first composition are the ones it keeps.
    return viewModel(key = "voice") { VoiceViewModel(graph.client, surface, propertyId, { MicSource(context) }, onText) }
}
