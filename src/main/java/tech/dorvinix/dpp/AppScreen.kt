package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface

/**
 * The screens the app can show. The capture screen takes the screen it
 * returns to as an explicit [AppScreen].
 */
sealed interface AppScreen {
    /**
     * Sealed means every `when` over AppScreen that yields a value must name each screen or use
     * else, so a new screen shows up at each such branch. Data objects like this one hold no
     * fields and exist as a single instance.
     */
    data object Starting : AppScreen
    data object Login : AppScreen
    data object Properties : AppScreen
    data object PropertyNew : AppScreen
    /**
     * Data classes compare by their fields, so two Home values with the same propertyId are equal
     * and share a hashCode.
     */
    data class Home(val propertyId: String) : AppScreen

    /** Full-screen camera capture for a [purpose]; an [assetId] scopes it to one asset. */
    data class Capture(
        val propertyId: String,
        val purpose: Purpose,
        val returnTo: AppScreen,
        val assetId: String? = null,
    ) : AppScreen

    /** The unified add flow. */
    data class Add(val propertyId: String) : AppScreen

    /** The unified flow's confirm page for a draft. */
    data class Confirm(val propertyId: String, val draftId: String? = null) : AppScreen

    /** The upgrade gate; [url] is optional. */
    data class Upgrade(val url: String?) : AppScreen

    /** Preview of a shared item, identified by [scope] and [scopeId]. */
    data class Share(val propertyId: String, val scope: ShareScope, val scopeId: String) : AppScreen

    /**
     * From here to Gallery every id is required and none has a default, so each screen needs its
     * property and any second id up front.
     */
    data class Upload(val propertyId: String) : AppScreen
    data class Improve(val propertyId: String) : AppScreen
    data class Recognize(val propertyId: String) : AppScreen
    data class Attention(val propertyId: String) : AppScreen
    data class AssetNew(val propertyId: String) : AppScreen
    /**
     * Asset and AssetEdit carry the same fields, so only their type tells them apart; equals never
     * matches one with the other.
     */
    data class Asset(val propertyId: String, val assetId: String) : AppScreen
    data class AssetEdit(val propertyId: String, val assetId: String) : AppScreen
    data class Photo(val propertyId: String, val mediaId: String) : AppScreen
    /**
     * Schedule is keyed by a documentId, while ModelSchedule below is keyed by an assetId.
     */
    data class Schedule(val propertyId: String, val documentId: String) : AppScreen
    data class ModelSchedule(val propertyId: String, val assetId: String) : AppScreen
    data class Assets(val propertyId: String) : AppScreen
    data class Places(val propertyId: String) : AppScreen
    data class Place(val propertyId: String, val locationId: String) : AppScreen
    data class Gallery(val propertyId: String) : AppScreen

    /** The property's record and reminder screens. An [assetId]
     *  scopes the list to one asset; null is the property-wide view. */
    data class Works(val propertyId: String, val assetId: String? = null) : AppScreen
    /**
     * As with Works, leaving assetId at its default null gives the property-wide list.
     */
    data class Reminders(val propertyId: String, val assetId: String? = null) : AppScreen
    data class Incidents(val propertyId: String, val assetId: String? = null) : AppScreen
    /** Add an incident; an [assetId] scopes it to one asset, a [prefill] seeds the form. */
    data class IncidentNew(
        val propertyId: String,
        val assetId: String? = null,
        val prefill: IncidentPrefill? = null,
    ) : AppScreen
    /** Add a work entry; an [assetId] scopes it to one asset (else property-wide).
     *  A [reminderId] links it to a reminder. */
    data class WorkNew(val propertyId: String, val assetId: String? = null, val reminderId: String? = null) : AppScreen
    /** Edit / delete an existing reminder. */
    data class ReminderEdit(val propertyId: String, val reminderId: String, val assetId: String? = null) : AppScreen
    /** The notes list. */
    data class Notes(val propertyId: String, val assetId: String? = null) : AppScreen
    /** Add a note; an [assetId] scopes it to one asset (else property-wide).
     *  [title] and [body] prefill the form; [origin] and [sourceTurn] tell where it came from. */
    data class NoteNew(
        val propertyId: String,
        val assetId: String? = null,
        val title: String? = null,
        val body: String? = null,
        val origin: String? = null,
        val sourceTurn: Long? = null,
    ) : AppScreen
    /** The document list. */
    data class Documents(val propertyId: String, val assetId: String? = null) : AppScreen
    /** Add a document; an [assetId] scopes it to one asset, a [type] presets its kind. */
    data class DocumentNew(val propertyId: String, val assetId: String? = null, val type: String? = null) : AppScreen

    /** The property's evidence folder. */
    data class Memory(val propertyId: String) : AppScreen
    /** The search surface. */
    data class Search(val propertyId: String) : AppScreen
    /**
     * Merge starts from one assetId; Merged then carries that assetId together with the targetId
     * and targetTitle.
     */
    data class Merge(val propertyId: String, val assetId: String) : AppScreen
    /** Post-merge stop: a summary and the way on to the target. */
    data class Merged(val propertyId: String, val assetId: String, val targetId: String, val targetTitle: String) : AppScreen

    /** The Talk surface: overall or scoped to one asset.
     *  A [question] is posed as the opening message. */
    data class Talk(
        val propertyId: String,
        val surface: Surface,
        val assetId: String? = null,
        val question: String? = null,
    ) : AppScreen

    /** A Feedback screen for one [screen]. */
    data class Feedback(val screen: String) : AppScreen

    /** The owner's own profile. */
    data object Profile : AppScreen
}

/** Текущий объект (propertyId) экрана, если экран к нему привязан. */
val AppScreen.propertyId: String?
    get() = when (this) {
        is AppScreen.Home -> propertyId
        is AppScreen.Memory -> propertyId
        is AppScreen.Add -> propertyId
        is AppScreen.Assets -> propertyId
        is AppScreen.Asset -> propertyId
        is AppScreen.AssetNew -> propertyId
        is AppScreen.AssetEdit -> propertyId
        is AppScreen.Places -> propertyId
        is AppScreen.Place -> propertyId
        is AppScreen.Capture -> propertyId
        is AppScreen.Upload -> propertyId
        is AppScreen.Recognize -> propertyId
        is AppScreen.Gallery -> propertyId
        is AppScreen.Photo -> propertyId
        is AppScreen.Confirm -> propertyId
        is AppScreen.Merge -> propertyId
        is AppScreen.Merged -> propertyId
        is AppScreen.Improve -> propertyId
        is AppScreen.Works -> propertyId
        is AppScreen.WorkNew -> propertyId
        is AppScreen.Incidents -> propertyId
        is AppScreen.IncidentNew -> propertyId
        is AppScreen.Notes -> propertyId
        is AppScreen.NoteNew -> propertyId
        is AppScreen.Documents -> propertyId
        is AppScreen.DocumentNew -> propertyId
        is AppScreen.Schedule -> propertyId
        is AppScreen.ModelSchedule -> propertyId
        is AppScreen.Reminders -> propertyId
        is AppScreen.ReminderEdit -> propertyId
        is AppScreen.Share -> propertyId
        is AppScreen.Attention -> propertyId
        is AppScreen.Search -> propertyId
        is AppScreen.Talk -> propertyId
        // Only these screens have no property, so they give null. The when has no else branch, so
        // a new AppScreen subtype will not compile until it is added to a branch here. Objects are
        // matched by equality and classes (Upgrade, Feedback) with is.
        AppScreen.Starting, AppScreen.Login, AppScreen.Properties,
        is AppScreen.Upgrade, AppScreen.PropertyNew, AppScreen.Profile,
        is AppScreen.Feedback -> null
    }

/** Есть ли осмысленная кнопка «назад» на этом экране (false — тупиковый). */
fun AppScreen.hasBackLink(): Boolean = when (this) {
    is AppScreen.Assets, is AppScreen.Asset, is AppScreen.AssetNew, is AppScreen.AssetEdit,
    is AppScreen.Capture, is AppScreen.Places, is AppScreen.Place, is AppScreen.Confirm,
    is AppScreen.Merge, is AppScreen.Merged, is AppScreen.Improve, is AppScreen.Works,
    is AppScreen.WorkNew, is AppScreen.Incidents, is AppScreen.IncidentNew,
    is AppScreen.Notes, is AppScreen.NoteNew, is AppScreen.Gallery, is AppScreen.Photo,
    is AppScreen.Upload, is AppScreen.Recognize, is AppScreen.Documents, is AppScreen.DocumentNew,
    is AppScreen.Schedule, is AppScreen.Reminders, is AppScreen.ReminderEdit,
    is AppScreen.Attention, is AppScreen.Search, is AppScreen.Share,
    is AppScreen.ModelSchedule -> true
    is AppScreen.Talk -> assetId != null
    // PropertyNew, Profile and Feedback have no propertyId yet still get a back link, so the back
    // target cannot be derived from propertyId.
    AppScreen.PropertyNew, AppScreen.Profile, is AppScreen.Feedback -> true
    // Home, Memory and Add carry a propertyId but are dead ends. Talk gets a back link only when
    // it has an assetId. Kotlin allows the trailing comma before the arrow.
    AppScreen.Starting, AppScreen.Login, AppScreen.Properties,
    is AppScreen.Upgrade, is AppScreen.Home, is AppScreen.Memory, is AppScreen.Add,
    -> false
}

/** Куда ведёт «назад» — для подписи. */
fun AppScreen.backLabel(): String = when (this) {
    // The label names the receiver screen itself. For example, Properties gives "К объектам", so
    // call this on the screen that back leads to.
    AppScreen.Properties -> "К объектам"
    AppScreen.Profile -> "К профилю"
    is AppScreen.Home -> "На главную"
    is AppScreen.Memory -> "К памяти"
    is AppScreen.Add -> "К добавлению"
    is AppScreen.Assets -> "К оборудованию"
    is AppScreen.Asset, is AppScreen.Merged -> "К карточке"
    is AppScreen.Merge -> "К объединению"
    is AppScreen.Improve -> "К очереди"
    is AppScreen.AssetNew, is AppScreen.AssetEdit, is AppScreen.WorkNew,
    is AppScreen.IncidentNew, is AppScreen.NoteNew, is AppScreen.DocumentNew,
    is AppScreen.ReminderEdit, AppScreen.PropertyNew -> "К форме"
    is AppScreen.Feedback -> "К форме"
    is AppScreen.Documents -> "К документам"
    is AppScreen.Schedule, is AppScreen.ModelSchedule -> "К регламенту"
    is AppScreen.Reminders -> "К напоминаниям"
    is AppScreen.Attention -> "К вниманию"
    is AppScreen.Search -> "К поиску"
    is AppScreen.Notes -> "К записям"
    is AppScreen.Works -> "К работам"
    is AppScreen.Incidents -> "К случаям"
    is AppScreen.Share -> "К ссылке"
    is AppScreen.Places -> "К местам"
    is AppScreen.Place -> "К месту"
    is AppScreen.Talk -> "К разговору"
    is AppScreen.Capture -> "К съёмке"
    is AppScreen.Upload -> "К загрузке"
    is AppScreen.Recognize -> "К распознаванию"
    is AppScreen.Gallery -> "К фотографиям"
    is AppScreen.Photo -> "К фотографии"
    is AppScreen.Confirm -> "К подтверждению"
    // Screens without a named destination fall back to the generic "Назад". All three also report
    // false in hasBackLink.
    AppScreen.Starting, AppScreen.Login, is AppScreen.Upgrade -> "Назад"
}

/** Стабильный ключ экрана для «сообщить нам». */
fun AppScreen.feedbackKey(): String = when (this) {
    // Keys are fixed snake_case literals that do not depend on class names, so renaming a class
    // keeps its key. Editing a literal changes the key for that screen. Talk maps to two keys,
    // "problem" or "ask", depending on its surface.
    AppScreen.Starting -> "starting"
    AppScreen.Login -> "login"
    AppScreen.Properties -> "properties"
    AppScreen.PropertyNew -> "property_new"
    AppScreen.Profile -> "profile"
    is AppScreen.Feedback -> "feedback"
    is AppScreen.Home -> "home"
    is AppScreen.Memory -> "memory"
    is AppScreen.Add -> "add"
    is AppScreen.Assets -> "assets"
    is AppScreen.Asset -> "asset"
    is AppScreen.AssetNew -> "asset_new"
    is AppScreen.AssetEdit -> "asset_edit"
    is AppScreen.Places -> "places"
    is AppScreen.Place -> "place"
    is AppScreen.Confirm -> "confirm"
    is AppScreen.Merge -> "merge"
    is AppScreen.Merged -> "merged"
    is AppScreen.Improve -> "improve"
    is AppScreen.Works -> "works"
    is AppScreen.WorkNew -> "work_new"
    is AppScreen.Incidents -> "incidents"
    is AppScreen.IncidentNew -> "incident_new"
    is AppScreen.Notes -> "notes"
    is AppScreen.NoteNew -> "note_new"
    is AppScreen.Documents -> "documents"
    is AppScreen.DocumentNew -> "document_new"
    is AppScreen.Reminders -> "reminders"
    is AppScreen.ReminderEdit -> "reminder_edit"
    is AppScreen.Search -> "search"
    is AppScreen.Attention -> "attention"
    is AppScreen.Schedule -> "schedule"
    is AppScreen.ModelSchedule -> "model_schedule"
    is AppScreen.Share -> "share"
    is AppScreen.Gallery -> "gallery"
    is AppScreen.Photo -> "photo"
    is AppScreen.Upload -> "upload"
    is AppScreen.Recognize -> "recognize"
    is AppScreen.Capture -> "capture"
    is AppScreen.Talk -> if (surface == Surface.Problem) "problem" else "ask"
    is AppScreen.Upgrade -> "upgrade"
}
