/*
 * Turns a digest into navigation and layout. entryRoute maps an entry's kind to an EntryRoute that
 * pushes a screen, switches tab or opens a web page. NavPlace.screen gives each tab's root screen,
 * and navPlace maps a screen back to its tab, so a pushed screen can be matched to a tab. layout,
 * entryTone and header reshape a Wire.DigestScreen and its entries for the kit's Header and entry
 * tones.
 */
package tech.dorvinix.dpp.home

import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.api.DigestKind
import tech.dorvinix.dpp.api.DigestTone
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.propertyId
import tech.dorvinix.dpp.ui.kit.EntryTone
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.NavPlace

/**
 * Where a home-screen entry leads: a pushed screen, a tab, or a web page.
 */
sealed interface EntryRoute {
    /** Push onto the current stack. */
    data class Open(val screen: AppScreen) : EntryRoute

    /** Switch the bottom navigation tab instead of stacking. */
    data class Tab(val place: NavPlace) : EntryRoute

    /** A web page to open. */
    data class Web(val url: String) : EntryRoute
}

/**
 * Maps a digest entry to where it leads. The property id is taken from [from], or empty when
 * that screen has none.
 */
fun entryRoute(entry: Wire.DigestEntry, from: AppScreen): EntryRoute {
    // When from has no property id, the empty string goes into every screen built below, since
    // none of them checks it.
    val id = from.propertyId.orEmpty()
    return when (entry.kind) {
        DigestKind.Continue -> EntryRoute.Open(AppScreen.Confirm(id))
        DigestKind.Assets -> EntryRoute.Open(AppScreen.Assets(id))
        DigestKind.Locations -> EntryRoute.Open(AppScreen.Places(id))
        // Ask, Memory and Invite switch tabs and ignore id. Invite leads to the Add tab.
        DigestKind.Ask -> EntryRoute.Tab(NavPlace.Ask)
        DigestKind.Problem -> EntryRoute.Open(AppScreen.Talk(id, Surface.Problem))
        // Capture is the only target given from as well as the id, together with
        // Purpose.Nameplate.
        DigestKind.Nameplate -> EntryRoute.Open(AppScreen.Capture(id, Purpose.Nameplate, from))
        DigestKind.AddWork -> EntryRoute.Open(AppScreen.WorkNew(id))
        DigestKind.AddIncident -> EntryRoute.Open(AppScreen.IncidentNew(id))
        DigestKind.AssetNew -> EntryRoute.Open(AppScreen.AssetNew(id))
        DigestKind.AddDocument -> EntryRoute.Open(AppScreen.DocumentNew(id))
        DigestKind.Photos -> EntryRoute.Open(AppScreen.Upload(id))
        DigestKind.Memory -> EntryRoute.Tab(NavPlace.Memory)
        DigestKind.Invite -> EntryRoute.Tab(NavPlace.Add)
        DigestKind.Works -> EntryRoute.Open(AppScreen.Works(id))
        DigestKind.Incidents -> EntryRoute.Open(AppScreen.Incidents(id))
        DigestKind.Notes -> EntryRoute.Open(AppScreen.Notes(id))
        DigestKind.Media -> EntryRoute.Open(AppScreen.Gallery(id))
        DigestKind.Recognize -> EntryRoute.Open(AppScreen.Recognize(id))
        DigestKind.Documents -> EntryRoute.Open(AppScreen.Documents(id))
        DigestKind.Reminders -> EntryRoute.Open(AppScreen.Reminders(id))
        DigestKind.Attention -> EntryRoute.Open(AppScreen.Attention(id))
        // Anything else opens the entry's web page.
        else -> EntryRoute.Web(entry.webUrl)
    }
}

/**
 * The tab's root screen.
 */
fun NavPlace.screen(propertyId: String): AppScreen =
    when (this) {
        // The when covers every NavPlace with no else branch, so adding a tab means adding its
        // root screen here.
        NavPlace.Home -> AppScreen.Home(propertyId)
        NavPlace.Memory -> AppScreen.Memory(propertyId)
        // Problem entries also open Talk, but with Surface.Problem. navPlace maps every Talk to
        // the Ask tab, whatever its surface.
        NavPlace.Ask -> AppScreen.Talk(propertyId, Surface.Ask)
        NavPlace.Add -> AppScreen.Add(propertyId)
    }

/**
 * Which tab a screen belongs to, or `null` for screens that belong to none.
 */
fun AppScreen.navPlace(): NavPlace? =
    when (this) {
        is AppScreen.Home, is AppScreen.Attention, is AppScreen.Search ->
            NavPlace.Home
        is AppScreen.Memory, is AppScreen.Assets, is AppScreen.Asset, is AppScreen.AssetNew,
        is AppScreen.AssetEdit, is AppScreen.Places, is AppScreen.Place, is AppScreen.Confirm,
        is AppScreen.Merge, is AppScreen.Merged, is AppScreen.Improve, is AppScreen.Works,
        is AppScreen.WorkNew, is AppScreen.Incidents, is AppScreen.IncidentNew, is AppScreen.Notes,
        is AppScreen.NoteNew, is AppScreen.Gallery, is AppScreen.Photo, is AppScreen.Documents,
        is AppScreen.DocumentNew, is AppScreen.Schedule, is AppScreen.Reminders,
        is AppScreen.ReminderEdit, is AppScreen.Share, is AppScreen.ModelSchedule,
        ->
            NavPlace.Memory
        is AppScreen.Add, is AppScreen.Upload, is AppScreen.Recognize -> NavPlace.Add
        is AppScreen.Talk -> NavPlace.Ask
        // These screens belong to no tab. Capture is among them even though the Nameplate entry
        // pushes it. With no else branch, each new AppScreen must be placed in one of these
        // groups.
        AppScreen.Starting, AppScreen.Login, AppScreen.Properties,
        is AppScreen.Capture, is AppScreen.Upgrade,
        AppScreen.PropertyNew, AppScreen.Profile, is AppScreen.Feedback,
        -> null
    }

/**
 * Splits the entries around the first primary one.
 */
fun Wire.DigestScreen.layout(): DigestLayout {
    // Only the first Primary entry is lifted out, and any later Primary entries stay in the
    // trailing list. For example, [a, b, P, c] gives before [a, b], primary P and after [c].
    val index = entries.indexOfFirst { it.tone == DigestTone.Primary }
    // With no Primary entry, every entry goes into the trailing list and the primary slot is null.
    return if (index < 0) {
        DigestLayout(emptyList(), null, entries)
    } else {
        DigestLayout(
            entries.take(index),
            entries[index],
            entries.drop(index + 1),
        )
    }
}

/**
 * Only the Attention tone is kept. Primary and every other tone show as Plain.
 */
fun Wire.DigestEntry.entryTone(): EntryTone =
    if (tone == DigestTone.Attention) EntryTone.Attention else EntryTone.Plain

/**
 * A null eyebrow, lead or note becomes an empty string. The title is passed through as is.
 */
fun Wire.DigestScreen.header(): Header =
    Header(eyebrow = eyebrow.orEmpty(), title = title, lead = lead.orEmpty(), note = note.orEmpty())
