package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.Surface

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
