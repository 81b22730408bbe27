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
