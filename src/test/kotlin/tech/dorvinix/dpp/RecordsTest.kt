/*
 * Drives MainActivity against the server built by Stand.server, through the Memory tab's records.
 * Each UI test signs in with a property, seeds records straight into the account's store with
 * server.seed, walks the screens by their visible text, and checks both the screen and the store
 * afterwards. The tests after the divider call the form-to-wire mapping, file-name cleaning, date
 * refusal and link-option functions directly, without the UI. The private AppRule extensions at
 * the end hold the shared steps: memory opens a list, field, pick and openPicker reach controls by
 * label, shared and answer feed a file back through the Activity Result API, and nextStarted
 * catches an outgoing intent.
 */
package tech.dorvinix.dpp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.IncidentValues
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.OptionGroup
import tech.dorvinix.dpp.api.model.WorkValues
import tech.dorvinix.dpp.documents.DocumentFields
import tech.dorvinix.dpp.documents.ScheduleRowInput
import tech.dorvinix.dpp.documents.assetItems
import tech.dorvinix.dpp.documents.create
import tech.dorvinix.dpp.documents.fileName
import tech.dorvinix.dpp.documents.linkItems
import tech.dorvinix.dpp.documents.selected
import tech.dorvinix.dpp.memory.IncidentFields
import tech.dorvinix.dpp.memory.NoteFields
import tech.dorvinix.dpp.memory.WorkFields
import tech.dorvinix.dpp.memory.create
import tech.dorvinix.dpp.memory.fields
import tech.dorvinix.dpp.memory.notice
import tech.dorvinix.dpp.memory.offCard
import tech.dorvinix.dpp.stub.AssetRec
import tech.dorvinix.dpp.stub.DocumentRec
import tech.dorvinix.dpp.stub.MediaRec
import tech.dorvinix.dpp.stub.PlaceRec
import tech.dorvinix.dpp.stub.ReminderRec
import tech.dorvinix.dpp.stub.shown
import tech.dorvinix.dpp.ui.NO_SUCH_DAY

/**
 * Issue 9: works, incidents, notes, documents, schedules and reminders. A phone-sized window: in
 * Robolectric's default 320×470 one the lists' weighted LazyColumns get no height at all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordsTest {
    /**
     * Built when JUnit creates the test instance, which happens before the rule below launches
     * MainActivity.
     */
    private val server = Stand.server()
    /**
     * Launches MainActivity for every test; all the AppRule helpers at the end of this file and in
     * the other test files act on this rule.
     */
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Records one work through the typed form and one through the free-text parse, removes the
     * parsed one, then marks a seeded reminder done, which records a work dated today.
     */
    @Test
    fun worksAreRecordedTypedFromTextAndFromAReminder() {
        val email = app.signInWithProperty(server)
        // Written straight into the account's store, three days ahead, so the reminders list has
        // an entry whose «Выполнено» can be pressed later on.
        server.seed(email) { ReminderRec(UUID.randomUUID(), "Поверка счётчиков", LocalDate.now().plusDays(3)).also { reminders[it.id] = it } }
        app.memory("История работ")
        app.waitFor("Записей о работах пока нет")
        app.tap("Записать работу")
        // The kind is chosen in a picker, which is found by the label of its click action rather
        // than by displayed text.
        app.pick("Что делали", "Замена")
        app.field("Когда: 2019, 05.2019 или 17.05.2019", "17.05.2024")
        app.field("Кто делал", "Сантехник Пётр")
        app.field("Сколько стоило, ₽", "1200")
        // The form's submit button has the same label as the opener pressed above, so this second
        // tap sends the form.
        app.tap("Записать работу")
        // The card joins the contractor and the cost with « · » and adds a rouble sign after the
        // cost.
        app.waitFor("Исполнитель: Сантехник Пётр · Стоимость: 1200 ₽")

        app.tap("Записать работу")
        app.field("Опишите словами", "Вчера почистили водостоки, мастер Иван, 3500")
        // «Разобрать» sends the sentence to be parsed; the wait for «Чистка» holds until the parse
        // has filled in the kind picker.
        app.tap("Разобрать")
        app.waitFor("Чистка")
        app.tap("Записать работу")
        // The parse is expected to pull the contractor's name and the cost of 3500 out of the
        // sentence typed above.
        app.waitFor("Исполнитель: Иван · Стоимость: 3500 ₽")

        // The first «Убрать» belongs to the parsed work, as the two checks after it show: that
        // entry is listed above the one typed earlier.
        app.tapFirst("Убрать")
        app.gone("Исполнитель: Иван")
        app.waitFor("Исполнитель: Сантехник Пётр")

        // «Выполнено» on a reminder records the work against it; a one-off reminder is then done.
        app.memory("Напоминания")
        // Pressing it opens the work form tied to that reminder; the reminder's title showing in
        // the form is what the next wait checks.
        app.tap("Выполнено")
        app.waitFor("Поверка счётчиков")
        app.tap("Записать работу")
        // After the work is recorded, the one-off reminder reports that it was done today, with
        // the date formatted by shown().
        app.waitFor("Выполнено " + LocalDate.now().shown())
    }

    /**
     * Records one incident through the typed form and one through the parse, then resolves the
     * first with an outcome and a cause and deletes it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone, so the row's buttons take their real widths
    fun incidentsAreRecordedTypedAndParsedThenResolvedAndDeleted() {
        val email = app.signInWithProperty(server)
        // The place has to exist beforehand so the «Где» picker has a room to offer.
        server.seed(email) { PlaceRec(UUID.randomUUID(), "Кухня", null).also { places[it.id] = it } }
        app.memory("Случаи")
        app.waitFor("Записей пока нет")
        app.tap("Записать случай")
        app.field("Что случилось", "Выбило автомат")
        // A month and year with no day is accepted, and the card later shows it exactly as typed,
        // followed by the place.
        app.field("Когда: 2019, 05.2019 или 17.05.2019", "05.2025")
        app.pick("Где", "Кухня")
        app.tap("Записать случай")
        app.waitFor("Случай записан.")
        // Recording shows a notice first; «Готово» closes it and returns to the list.
        app.tap("Готово")
        app.waitFor("05.2025 · Кухня")

        app.tap("Записать случай")
        app.field("Опишите словами", "Вчера на кухне капает кран под мойкой, подтянул гайку")
        app.tap("Разобрать")
        // The parse reports which relative day word it found in the text.
        app.waitFor("В тексте: «вчера»")
        app.tap("Записать случай")
        // The parsed incident's notice offers the technician share link, the same share offer that
        // anIncidentsRecordedNoticeOffersSharingFirst checks without the UI.
        app.waitFor("Подготовить для мастера")
        app.tap("Готово")
        // Two incidents mean two outcome buttons; counting them confirms that both cards have
        // finished loading.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Записать исход")).fetchSemanticsNodes().size == 2 }
        // «Убрать» keeps its room beside «Записать исход» and the share link.
        repeat(2) { app.onAllNodes(hasText("Убрать"))[it].assertIsDisplayed() }

        // The first card gets an outcome and a cause; saving it marks the card as closed.
        app.tapFirst("Записать исход")
        app.field("Что сделали и чем кончилось", "Заменили прокладку")
        app.pick("Причина", "Износ")
        app.tap("Сохранить")
        app.waitFor("Чем кончилось: Заменили прокладку")
        app.waitFor("ЗАКРЫТ")

        // Removing one card leaves exactly one «Убрать», which is how the deletion is confirmed.
        app.tapFirst("Убрать")
        app.waitUntil(10_000) { app.onAllNodes(hasText("Убрать")).fetchSemanticsNodes().size == 1 }
    }

    /**
     * A problem thread saved as an incident opens the incident form already filled with the
     * problem's text; after recording, the thread is closed and linked to that incident.
     */
    @Test
    fun anIncidentFromAProblemThreadComesPrefilled() {
        val email = app.signInWithProperty(server)
        app.tap("Что-то сломалось?")
        app.field("Что случилось", "Протекает кран на кухне")
        app.tap("Отправить")
        app.tap("Сохранить случай")
        // A text field exposes both its label and its value as text, so a node holding both proves
        // the value came from the prefill and not from typing.
        val prefilled = hasSetTextAction() and hasText("Что случилось") and hasText("Протекает кран на кухне")
        // Up to 15 s is allowed, since the problem thread has to reach the server before
        // «Сохранить случай» can open the form.
        app.waitUntil(15_000) { app.onAllNodes(prefilled).fetchSemanticsNodes().isNotEmpty() }
        app.field("Когда: 2019, 05.2019 или 17.05.2019", LocalDate.now().shown())
        app.tap("Записать случай")
        app.waitFor("Подготовить для мастера")
        app.tap("Готово")
        // single() also asserts that exactly one problem and exactly one incident exist in the
        // store.
        assertTrue(server.seed(email) { problems.values.single().let { it.closed && it.incidentId == incidents.values.single().id } })
    }

    /**
     * Writes a note with details, a place, a piece of equipment and a picked photo, checks the
     * store holds the photo's id, then removes the note.
     */
    @Test
    fun aNoteIsWrittenWithAPhotoAPlaceAndEquipmentThenDeleted() {
        val email = app.signInWithProperty(server)
        server.seed(email) {
            PlaceRec(UUID.randomUUID(), "Санузел", null).also { places[it.id] = it }
            // The place and the equipment are seeded so that both pickers have an entry to choose.
            AssetRec(UUID.randomUUID(), "water_filter", "Фильтр под мойкой").also { assets[it.id] = it }
        }
        app.memory("Важно знать")
        app.waitFor("Записок пока нет")
        app.tap("Записать")
        app.field("Что важно знать", "Кран перекрытия за унитазом")
        app.field("Подробности", "Открывается против часовой")
        app.pick("Место", "Санузел")
        app.pick("Оборудование", "Фильтр под мойкой")
        app.tap("Файл")
        // «Файл» starts a picker activity; answer returns the PNG's file: URI to it as the result.
        app.answer(app.shared("photo.png", picture("png")))
        // The form shows this line once it has taken the returned photo.
        app.waitFor("Новое фото")
        app.tap("Записать")
        app.waitFor("Место: Санузел")
        app.waitFor("Оборудование: Фильтр под мойкой")
        // The note has to reach the server with a photo id attached, not only the title and
        // details.
        assertTrue(server.seed(email) { notes.values.single().photoId != null })

        app.tap("Убрать")
        app.waitFor("Записок пока нет")
    }

    /**
     * Uploads a warranty document, opens its file through the app's content provider, links it to
     * equipment and deletes it.
     */
    @Test
    fun aDocumentIsUploadedOpenedLinkedAndDeleted() {
        val email = app.signInWithProperty(server)
        server.seed(email) { AssetRec(UUID.randomUUID(), "boiler", "Котёл Baxi").also { assets[it.id] = it } }
        app.memory("Документы")
        app.waitFor("Документов пока нет")
        app.tap("Загрузить документ")
        app.pick("Что за документ", "Гарантийный талон")
        // Waits until the other document types' picker list has closed after the choice.
        app.gone("Паспорт изделия")
        app.field("Название", "Гарантия на котёл")
        app.field("Действует до, ДД.ММ.ГГГГ", "31.12.2030")
        app.tap("Загрузить документ")
        // Submitting before a file is picked is refused with a message instead of being sent.
        app.waitFor("Выберите файл.")
        app.openPicker("Файл: PDF или снимок до 25 МБ")
        app.answer(app.shared("garantiya.pdf", pdf("Гарантийный талон")))
        // Once the picked file has landed, the file picker node also shows «Документ»; until then,
        // pressing upload would hit the refusal again.
        app.waitUntil(5_000) { app.onAllNodes(picker("Файл: PDF или снимок до 25 МБ") and hasText("Документ")).fetchSemanticsNodes().isNotEmpty() }
        app.tap("Загрузить документ")
        app.waitFor("Действует до: 31.12.2030")

        app.tap("Открыть файл")
        // The viewer intent can be fired from any context, so nextStarted reads it from the
        // application's shadow.
        val view = app.nextStarted(Intent.ACTION_VIEW)
        // The file is handed over as a content: URI from the app's own «.files» authority, typed
        // as PDF, with read permission granted to the viewer.
        assertEquals("content", view.data!!.scheme)
        assertEquals(app.activity.packageName + ".files", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider's «documents» root is the cache folder of that name.
        assertEquals("%PDF", String(File(app.activity.cacheDir, view.data!!.path!!).readBytes(), 0, 4))

        // Linking opens a list of equipment; choosing the seeded boiler puts it on the card.
        app.tap("Привязать к оборудованию")
        app.tap("Котёл Baxi")
        app.waitFor("Оборудование · Котёл Baxi")

        app.tap("Убрать")
        app.waitFor("Документов пока нет")
    }

    /**
     * Seeds a PDF manual with two periodic lines attached to a boiler, extracts the schedule,
     * refuses a day that does not exist, then applies both rows as reminders.
     */
    @Test
    fun aDocumentsScheduleIsExtractedAndAppliedIntoReminders() {
        val email = app.signInWithProperty(server)
        server.seed(email) {
            val boiler = AssetRec(UUID.randomUUID(), "other", "Котёл Baxi").also { assets[it.id] = it }
            val bytes = pdf("Обслуживание", "Чистка горелки — раз в год", "Проверка давления — каждые 3 месяца")
            // The media record stores the bytes together with their SHA-256 hex digest, computed
            // by sha256 below.
            val file = MediaRec(UUID.randomUUID(), id, "document", "application/pdf", bytes, sha256(bytes))
            media[file.id] = file
            DocumentRec(UUID.randomUUID(), "manual", "Инструкция к котлу", file.id, assetId = boiler.id).also { documents[it.id] = it }
        }
        app.memory("Документы")
        // The first press opens the extraction screen; the second press, after the explanation
        // shows, starts the extraction.
        app.tap("Достать регламент")
        app.waitFor("Найдём в документе")
        app.tap("Достать регламент")
        // Up to 30 s, because the PDF's text has to be read and matched; both periodic lines are
        // expected to be found.
        app.waitFor("Нашли строк с периодичностью: 2", seconds = 30)
        // The first row's date field gets a day that February does not have, so the apply step has
        // to fail with NO_SUCH_DAY.
        app.onAllNodes(hasSetTextAction() and hasText("Когда, ДД.ММ.ГГГГ"))[0].shown().apply { performTextClearance() }
            .performTextInput("31.02.2027")
        app.tap("Применить")
        app.waitFor(NO_SUCH_DAY)
        // A real day on the same row clears the refusal, and both rows then become reminders.
        app.onAllNodes(hasSetTextAction() and hasText("Когда, ДД.ММ.ГГГГ"))[0].shown().apply { performTextClearance() }
            .performTextInput("01.03.2027")
        app.tap("Применить")
        app.waitFor("Напоминания заведены: 2.")
        app.tap("Перейти к напоминаниям")
        app.waitFor("Чистка горелки")
        app.waitFor("Проверка давления")
        // The due date typed into the first row is stored unchanged on the matching reminder.
        assertEquals(LocalDate.of(2027, 3, 1), server.seed(email) { reminders.values.first { it.title == "Чистка горелки" }.due })
    }

    /**
     * Adds an equipment's typical schedule, recalculates it for four residents, adds a repeating
     * reminder by hand, then snoozes one reminder and disables one.
     */
    @Test
    fun remindersAreCreatedSnoozedDisabledAndFollowDefaultsAndResidents() {
        val email = app.signInWithProperty(server)
        server.seed(email) { AssetRec(UUID.randomUUID(), "water_filter", "Фильтр под мойкой").also { assets[it.id] = it } }
        app.memory("Оборудование")
        app.tapFirst("Фильтр под мойкой")
        app.tap("Напоминания")
        app.waitFor("Про это оборудование ничего не напоминаем.")
        // The seeded filter's kind gives exactly one typical reminder, for replacing the
        // cartridges.
        app.tap("Добавить типовой регламент")
        app.waitFor("Добавлено напоминаний: 1.")
        app.waitFor("Замена картриджей")
        // Choosing the number of residents recalculates the interval, to every three months for
        // four people.
        app.pick("Сколько человек живёт в доме?", "Четверо")
        app.waitFor("Пересчитали под жильцов")
        app.waitFor("Раз в три месяца")

        app.tap("Завести напоминание")
        app.field("Что делать", "Промыть колбу")
        app.field("Когда, ДД.ММ.ГГГГ", "30.02.2027")
        app.tap("Напоминать")
        // The impossible day is refused on screen before anything is saved.
        app.waitFor(NO_SUCH_DAY)
        // Ten days ahead is near enough for the reminder to be marked «СКОРО».
        app.field("Когда, ДД.ММ.ГГГГ", LocalDate.now().plusDays(10).shown())
        app.pick("Повторять", "Раз в полгода")
        app.tap("Напоминать")
        app.waitFor("Промыть колбу")
        app.waitFor("СКОРО")

        // Snoozing moves the first reminder to tomorrow and marks it as snoozed.
        app.tapFirst("Отложить на день")
        app.waitFor("Отложено до " + LocalDate.now().plusDays(1).shown())
        app.waitFor("ОТЛОЖЕНО")
        app.tapFirst("Отключить")
        // A disabled reminder loses its «Отключить» button, so one button is left out of the two.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Отключить")).fetchSemanticsNodes().size == 1 }
    }

    /**
     * Changing a reminder's due date and its repetition by hand marks the interval as manual, and
     * the «СКОРО» badge goes away once the date is a year ahead.
     */
    @Test
    fun aReminderIsRescheduled() {
        val email = app.signInWithProperty(server)
        server.seed(email) { ReminderRec(UUID.randomUUID(), "Поверка счётчиков", LocalDate.now().plusDays(3)).also { reminders[it.id] = it } }
        app.memory("Напоминания")
        app.waitFor("СКОРО")
        app.tap("Изменить срок")
        // The editor opens with the current due date, three days ahead, already filled in.
        app.waitFor(LocalDate.now().plusDays(3).shown())
        app.field("Когда, ДД.ММ.ГГГГ", LocalDate.now().plusYears(1).shown())
        app.pick("Повторять", "Раз в год")
        app.tap("Сохранить срок")
        app.waitFor("Интервал задан вручную")
        app.waitFor("Раз в год")
        app.gone("СКОРО")
    }

    // ── the rules the jobs rest on ───────────────────────────────────────────

    @Test
    fun aDocumentsFileNameIsSafe() {
        // Characters not allowed in file names are dropped, while the space after the colon is
        // kept.
        assertEquals("Инструкция котёлBaxi", fileName("Инструкция: котёл/Baxi*?"))
        // The control character is dropped, and leading and trailing spaces and dots are trimmed
        // away.
        assertEquals("Акт", fileName(" ..Акт\u0007.. "))
        // When nothing is left after cleaning, the name falls back to «Документ».
        assertEquals("Документ", fileName("<>|.. "))
        // Names are cut to 80 characters.
        assertEquals("а".repeat(80), fileName("а".repeat(100)))
        // The cut comes before the trim: 3 + 77 + 1 = 81 characters cut to 80 ends in 77 spaces,
        // and trimming those leaves «а b».
        assertEquals("а b", fileName("а b" + " ".repeat(77) + "c"))
    }

    /**
     * Checks how each form's fields become a wire record: blanks turn into null, the first
     * argument of create overrides the form's own link, and text ids turn into UUIDs.
     */
    @Test
    fun formsMapTheirFieldsOntoTheWire() {
        val reminder = UUID.randomUUID()
        // A cost of only a space and an unset contractor and description arrive as null, and the
        // reminder id string becomes a UUID again.
        val work = WorkFields(kind = "repair", performed = "2024", assetId = "a1", cost = " ").create(null, UUID.randomUUID(), null, reminder.toString())
        assertEquals(listOf("repair", "2024", "a1", null, null, null, reminder), listOf(work.workKind, work.performed, work.workAsset, work.cost, work.contractor, work.description, work.reminderId))
        // A non-null first argument replaces the form's assetId on the work.
        assertEquals("fixed", WorkFields(assetId = "a1").create("fixed", UUID.randomUUID(), null, null).workAsset)
        // A parse fills the fields and keeps the text typed.
        val parsed = WorkValues("cleaning", "2024", "", "Иван", "3500", "Водостоки").fields(WorkFields(text = "как было"))
        // Values are copied in order, and the empty third value stays an empty string instead of
        // becoming null.
        assertEquals(WorkFields("как было", "cleaning", "2024", "", "Иван", "3500", "Водостоки"), parsed)

        val thread = UUID.randomUUID()
        val prefill = IncidentPrefill(thread.toString(), "Течёт", "Под мойкой", assetId = "a1")
        // The prefill's text becomes the title and its second value becomes the description, while
        // its asset carries over.
        assertEquals(IncidentFields(title = "Течёт", assetId = "a1", description = "Под мойкой"), prefill.fields())
        val incident = prefill.fields().create(null, UUID.randomUUID(), null, prefill)
        // The thread id string of the prefill comes back as a UUID on the incident, with no
        // location set.
        assertEquals(listOf(null, "a1", thread), listOf(incident.incidentLocation, incident.incidentAsset, incident.threadId))
        // offCard empties the third and fourth values and keeps the title, the date and the last
        // value.
        assertEquals(IncidentValues("Т", "2024", "", "", "О"), IncidentValues("Т", "2024", "p", "a", "О").offCard())

        val note = NoteFields("Ключ", " ", "", "a1", "").create("fixed", UUID.randomUUID(), null, null)
        // A blank body and an empty location or photo all become null, and the asset comes from
        // the override.
        assertEquals(listOf<String?>("Ключ", null, null, "fixed", null), listOf(note.noteTitle, note.noteBody, note.noteLocation, note.noteAsset, note.notePhoto))
    }

    /**
     * Checks how an incident's recorded reply turns into the notice shown on screen.
     */
    @Test
    fun anIncidentsRecordedNoticeOffersSharingFirst() {
        val incident = Wire.Incident("i1", "Течёт", Wire.PartialDate(OffsetDateTime.now(), "year"))
        // A notice of only blank text means that no notice is shown at all.
        assertNull(Wire.IncidentRecorded(incident, notice = " ").notice())
        assertEquals("Открыт", Wire.IncidentRecorded(incident, notice = "Открыт").notice()!!.text)
        val offered = Wire.IncidentRecorded(incident, notice = "Открыт", shareOffer = Wire.IncidentShareOffer("Ссылка", "Подготовить")).notice()!!
        // With a share offer, the notice carries the incident's id, uses the offer's text in place
        // of the plain notice, and takes the offer's label.
        assertEquals(listOf("i1", "Ссылка", "Подготовить"), listOf(offered.incidentId, offered.text, offered.offer))
    }

    /**
     * Checks that impossible days are refused before anything is sent: in checked schedule rows
     * and in a document's issue date.
     */
    @Test
    fun datesThatDoNotExistAreRefusedBeforeSending() {
        val rows = listOf(
            ScheduleRowInput(0, true, " Чистка ", "", "01.03.2027", false, null, emptyList()),
            ScheduleRowInput(1, false, "Пропустить", "12", "31.02.2027", false, null, emptyList()),
        )
        // Only checked rows are sent, so the second row's impossible day is never looked at.
        val sent = rows.selected().single()
        // The title is trimmed, the date becomes ISO form, and an empty interval turns into null.
        assertEquals(listOf<Any?>(0, "Чистка", "2027-03-01", null), listOf(sent.index, sent.title, sent.due, sent.interval))
        // Once every row is checked, the whole call is refused on «due» instead of sending the
        // valid row alone.
        assertEquals("due", refusedField { rows.map { it.copy(checked = true) }.selected() })
        val document = DocumentFields(type = "manual", title = "Т", issued = "29.02.2023")
        // A 29 February in a year that is not a leap year is refused on «document_issued».
        assertEquals("document_issued", refusedField { document.create(UUID.randomUUID().toString(), null, UUID.randomUUID()) })
        val kept = document.copy(issued = "", link = "asset:a1").create(UUID.randomUUID().toString(), "asset:card", UUID.randomUUID())
        // An empty issue date becomes null, and the second argument of create replaces the form's
        // own link.
        assertEquals(listOf(null, "asset:card"), listOf(kept.documentIssued, kept.documentLink))
    }

    /**
     * Checks the two option lists built from a documents reply: every link option, and equipment
     * alone.
     */
    @Test
    fun documentLinksOfferEquipmentWithoutItsPrefix() {
        val documents = tech.dorvinix.dpp.api.model.Documents(
            emptyList(), emptyList(),
            listOf(OptionGroup("Оборудование", listOf(Option("asset:a1", "Котёл"))), OptionGroup("Работа", listOf(Option("work:w1", "Ремонт")))),
        )
        // linkItems starts with an empty-id «no link» option, keeps each prefixed id, and puts the
        // group's name before each title.
        assertEquals(listOf("" to "Без привязки", "asset:a1" to "Оборудование: Котёл", "work:w1" to "Работа: Ремонт"), documents.linkItems().map { it.id to it.title })
        // assetItems keeps only the equipment group, strips the «asset:» prefix from ids and shows
        // the titles without the group name.
        assertEquals(listOf("a1" to "Котёл"), documents.assetItems().map { it.id to it.title })
    }
}

// ── helpers ──────────────────────────────────────────────────────────────────

/** Opens a list from the «Память» tab. */
private fun AppRule.memory(entry: String) {
    // Every memory list is reached the same way: first the tab, then the entry with that text.
    tap("Память")
    tap(entry)
}

/** Types into the text field whose label is exactly [label]. */
private fun AppRule.field(label: String, value: String) {
    // The label has to be on screen before the lookup; clearing the field first means a prefilled
    // value is replaced rather than added to.
    waitFor(label)
    onNode(hasSetTextAction() and hasText(label)).shown().apply { performTextClearance() }.performTextInput(value)
    waitForIdle()
}

/** Clicks the first of several controls with the text [text]. */
private fun AppRule.tapFirst(text: String) {
    // Clickable nodes come first; when the text sits on a node without a click action, the first
    // node with that text is clicked instead.
    waitFor(text)
    val clickable = onAllNodes(hasClickAction() and hasText(text))
    (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else onAllNodes(hasText(text))[0]).performClick()
    waitForIdle()
}

/**
 * Matches on a substring and waits up to 10 s until no node contains the text.
 */
private fun AppRule.gone(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/**
 * A picker field is matched by its click action's label, so it is still found after the value it
 * shows has changed.
 */
private fun picker(label: String) =
    SemanticsMatcher("picker «$label»") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

/** Clicks the picker field labelled [label]. */
private fun AppRule.openPicker(label: String) {
    waitFor(label)
    onNode(picker(label)).shown().performClick()
    waitForIdle()
}

/** Opens the picker field labelled [label] and picks [item]. */
private fun AppRule.pick(label: String, item: String) {
    // The item's text is tapped in the list that the picker has opened.
    openPicker(label)
    tap(item)
}

/** A file as a picker hands it over (a file: URI; Robolectric's content: streams need java.io opened on Java 17). */
private fun AppRule.shared(name: String, bytes: ByteArray): Uri =
    Uri.fromFile(File(activity.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })

/** Answers the file or photo picker the app has just started (Activity Result API) with [uri]. */
private fun AppRule.answer(uri: Uri) {
    // Polls for up to 5 s until the app has launched an activity for a result, keeps that intent,
    // and answers it with RESULT_OK and the given URI as data.
    val shadow = shadowOf(activity)
    var asked: Intent? = null
    waitUntil(5_000) { shadow.nextStartedActivityForResult?.intent?.also { asked = it } != null }
    shadow.receiveResult(asked!!, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}

/** The next activity the app started with [action] (from any context). */
private fun AppRule.nextStarted(action: String): Intent {
    // The application's shadow collects activities started from any context, not only from this
    // activity.
    val shadow = shadowOf(activity.application)
    var found: Intent? = null
    try {
        waitUntil(10_000) {
            // Nothing on screen is read here, so the main looper is run by hand for the opener's last step.
            shadowOf(Looper.getMainLooper()).idle()
            // Each poll empties the queue of started activities, so intents with other actions are
            // used up and lost.
            generateSequence { shadow.nextStartedActivity }.firstOrNull { it.action == action }?.also { found = it } != null
        }
    } catch (e: ComposeTimeoutException) {
        // On a timeout, the error carries the whole semantics tree, to show what the screen held
        // at that moment.
        throw AssertionError("no $action started:\n" + onAllNodes(isRoot()).printToString(maxDepth = 100), e)
    }
    return found!!
}

/**
 * Runs the block and expects an ApiFailure with exactly one field, refused with NO_SUCH_DAY; the
 * name of that field is returned.
 */
private fun refusedField(block: () -> Unit): String {
    try {
        block()
    } catch (e: ApiFailure) {
        assertEquals(NO_SUCH_DAY, e.fields.values.single())
        return e.fields.keys.single()
    }
    // A block that does not throw fails the test; the throw after fail is needed because JUnit's
    // fail is declared void.
    fail("no refusal")
    throw AssertionError()
}

/**
 * Lowercase hex, two digits for each byte of the digest.
 */
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A one-page PDF with [lines] of text (PDFBox, with the Cyrillic font it carries). */
private fun pdf(vararg lines: String): ByteArray = PDDocument().use { doc ->
    val page = PDPage().also(doc::addPage)
    // The TrueType font bundled with PDFBox is embedded as a Type 0 font, so Cyrillic text can be
    // drawn.
    val font = PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")!!
        .use { PDType0Font.load(doc, it) }
    PDPageContentStream(doc, page).use { text ->
        text.beginText()
        text.setFont(font, 12f)
        // PDF coordinates start at the page's bottom left, so text begins near the top and each
        // new line moves 18 units down.
        text.newLineAtOffset(50f, 700f)
        lines.forEach { text.showText(it); text.newLineAtOffset(0f, -18f) }
        text.endText()
    }
    // The document is saved into memory, and its bytes are returned.
    ByteArrayOutputStream().also(doc::save).toByteArray()
}
