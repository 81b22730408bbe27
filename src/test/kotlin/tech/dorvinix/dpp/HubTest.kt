/*
 * Drives the property hub through the UI against the stub server, and checks the pure helpers
 * behind it directly: the equipment filter, date texts, place rows, day parsing and edit patches.
 * Each job test signs in with a fresh account and property, then writes records straight into the
 * server's store through seed and the Prop helpers at the end of the class. It then drives screens
 * by their visible text and reads the store again to check what the app sent. The private AppRule
 * extensions at the bottom add row-scoped taps, taps that skip nav tabs, a filter field, list
 * scrolling, waits for text to vanish and a faked photo pick.
 */
package tech.dorvinix.dpp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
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
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetFormValues
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.AssetRow
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.asset.exactDateText
import tech.dorvinix.dpp.asset.fields
import tech.dorvinix.dpp.asset.patch
import tech.dorvinix.dpp.asset.rebase
import tech.dorvinix.dpp.asset.partialDateText
import tech.dorvinix.dpp.home.filterAssets
import tech.dorvinix.dpp.places.rows
import tech.dorvinix.dpp.stub.AssetRec
import tech.dorvinix.dpp.stub.DocumentRec
import tech.dorvinix.dpp.stub.IncidentRec
import tech.dorvinix.dpp.stub.MediaRec
import tech.dorvinix.dpp.stub.PlaceRec
import tech.dorvinix.dpp.stub.Prop
import tech.dorvinix.dpp.stub.ReminderRec
import tech.dorvinix.dpp.stub.ScheduleRowRec
import tech.dorvinix.dpp.stub.WorkRec
import tech.dorvinix.dpp.stub.newId
import tech.dorvinix.dpp.ui.NO_SUCH_DAY
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay

/**
 * Issue 7: the property hub, places, equipment, the improve queue, attention and search. On a phone's
 * height, so lists get room under their headers; the width stays Robolectric's own (a wider one makes a
 * dialog holding a text field never settle: robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class HubTest {
    /**
     * Runs at construction, before the rule launches the activity, so the server is up when the
     * app first calls it. The default minVersion reuses a server left by an earlier test.
     */
    private val server = Stand.server()
    /**
     * Launches MainActivity for each test and is the receiver for every AppRule helper used here.
     */
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    // ── jobs ────────────────────────────────────────────────────────────────

    @Test
    fun hubTabsAndTheirEntries() {
        // Naming the property lets the home tab be recognised later by its title.
        app.signInWithProperty(server, "Дача у реки")
        app.waitFor("Снимите шильдик первого устройства")
        app.waitFor("Спросить о доме")
        app.tap("Память")
        app.waitFor("Всё, что записано о доме")
        app.tap("Места")
        app.waitFor("Мест пока нет")
        app.tap("Добавить")
        app.waitFor("Что положить в память дома")
        app.tap("Завести оборудование вручную")
        app.waitFor("Новая карточка")
        app.tap("Главная")
        app.waitFor("Дача у реки")
        // Checks that this home entry opens the same add sheet as the "Добавить" tab.
        app.tap("Пополнить память дома")
        app.waitFor("Что положить в память дома")
    }

    @Test
    fun placesAddedNestedRenamedDeletedAndOneShown() {
        val email = app.signInWithProperty(server)
        app.tap("Память")
        app.tap("Места")
        app.tap("Добавить место")
        app.type("Название места", "Дом")
        app.tapInDialog("Добавить")
        // Every place row carries its own "Вложить место", so the click is scoped to the "Дом"
        // card.
        app.tapIn("Дом", "Вложить место")
        app.waitFor("Новое место в «Дом»")
        app.type("Название места", "1 этаж")
        app.tapInDialog("Добавить")
        app.tapIn("1 этаж", "Вложить место")
        app.type("Название места", "Котельная")
        app.tapInDialog("Добавить")
        app.waitFor("Котельная")
        // The third level is the deepest: it takes no children.
        assertEquals(2, app.onAllNodes(hasText("Вложить место")).fetchSemanticsNodes().size)
        app.tapIn("Котельная", "Изменить")
        app.waitFor("Изменить место")
        app.type("Название места", "Бойлерная")
        app.tapInDialog("Сохранить")
        // Waits until no node still shows the old name, which confirms the rename reached the
        // list.
        app.gone("Котельная")
        // Puts equipment under the middle place, so that place's page lists both an item and a
        // child place.
        server.seed(email) { card("Котёл Baxi", place = places.values.single { it.title == "1 этаж" }.id) }

        app.tap("1 этаж")
        app.waitFor("Котёл Baxi")
        app.waitFor("Внутри")
        app.tap("Бойлерная")
        app.waitFor("Здесь пока ничего не записано.")
        // The two Backs leave "Бойлерная" and then "1 этаж", returning to the places list.
        app.back()
        app.back()

        // A place that still has a child is not removed; the screen shows the message instead.
        app.tapIn("Дом", "Убрать")
        app.waitFor("Сначала перенесите или уберите то, что внутри")
        app.tapIn("Бойлерная", "Убрать")
        app.gone("Бойлерная")
        // The check is order-sensitive: it expects "Дом" before "1 этаж", with the deleted place
        // absent.
        server.seed(email) { assertEquals(listOf("Дом", "1 этаж"), places.values.map { it.title }) }
    }

    @Test
    fun equipmentListFilteredOnThePhone() {
        val email = app.signInWithProperty(server)
        // Only the washing machine gets a place; the improve count expected below is 2.
        server.seed(email) {
            val bath = PlaceRec(newId(), "Ванная", null).also { places[it.id] = it }
            card("Котёл Baxi")
            card("Водонагреватель Термекс", kind = "water_heater")
            card("Стиральная машина LG", kind = "washing_machine", place = bath.id)
        }
        app.tap("Память")
        app.tap("Оборудование")
        app.waitFor("Водонагреватель Термекс")
        app.waitFor("Можно улучшить · 2")
        // Upper case and е in place of ё still match "Котёл". The place name is searched too,
        // every word must match, and so "котел ванная" finds nothing.
        app.filter("КОТЕЛ")
        app.gone("Водонагреватель Термекс")
        app.waitFor("Котёл Baxi")
        app.filter("ванная стир")
        app.gone("Котёл Baxi")
        app.waitFor("Стиральная машина LG")
        app.filter("котел ванная")
        app.waitFor("Ничего не нашлось")
    }

    @Test
    fun cardCreatedByHandAfterAWarrantyDateThatDoesNotExist() {
        val email = app.signInWithProperty(server)
        app.tap("Добавить")
        app.tap("Завести оборудование вручную")
        // Typing part of the kind name brings up suggestions; tapping one picks the kind, which
        // the store later shows as "boiler".
        app.type("Вид оборудования", "Кот")
        app.tap("Котёл")
        app.type("Название", "Котёл на даче")
        app.type("Производитель", "Baxi")
        app.type("Модель", "Eco-4s")
        app.type("Серийный номер", "SN-1")
        app.type("Установлено", "05.2019")
        // 31 February does not exist, so the first save shows NO_SUCH_DAY and the card is created
        // only after a real date is typed.
        app.type("Гарантия до", "31.02.2030")
        // The place picker can create a new place on the spot, and that place then shows under the
        // field.
        app.tap("Не выбрано")
        app.tap("Добавить место")
        app.type("Название места", "Котельная")
        app.tapInDialog("Добавить")
        app.waitFor("Котельная")
        app.tap("Отопление")
        app.type("Свой тег", "Газ")
        // pickPhoto answers the next activity started for a result, so it must come right after
        // the tap that opens the picker.
        app.tap("Файл")
        app.pickPhoto()
        app.waitFor("Новое фото")
        app.tap("Сохранить")
        app.waitFor(NO_SUCH_DAY)
        app.type("Гарантия до", "17.05.2030")
        app.tap("Сохранить")

        app.waitFor("Записано")
        app.waitFor("17.05.2030")
        app.waitFor("05.2019")
        app.waitFor("SN-1")
        // Checks what the form sent: the kind code, the new place, both the chosen and the typed
        // tag, and a JPEG cover.
        server.seed(email) {
            val a = assets.values.single()
            assertEquals("boiler", a.kind)
            assertEquals(places.values.single { it.title == "Котельная" }.id, a.locationId)
            assertEquals(setOf("Отопление", "Газ"), a.tags.map { tags.getValue(it).title }.toSet())
            assertEquals("image/jpeg", media.getValue(a.coverMediaId!!).mime)
        }
    }

    @Test
    fun cardEditedAndAnEditThatMeetsANewerVersion() {
        val email = app.signInWithProperty(server)
        // seed returns the lambda's value, here the new card's id.
        val id = server.seed(email) { card("Котёл Baxi", maker = "Baxi", model = "Eco-4s", serial = "SN-1").id }
        openCard("Котёл Baxi")
        app.tap("Исправить сведения")
        app.type("Модель", "Eco-5")
        app.tap("Сохранить")
        app.waitFor("Записано")
        app.waitFor("Eco-5")

        app.tap("Исправить сведения")
        app.type("Серийный номер", "SN-2")
        // Changing the maker and bumping the version behind the app makes the next save stale. The
        // app must then rebase the form, taking the maker from the server and keeping the serial
        // typed here.
        server.seed(email) { assets.getValue(id).apply { manufacturer = "Bosch"; version++ } }
        app.tap("Сохранить")
        app.waitFor("Карточку изменили на другом устройстве")
        app.field("Производитель").assert(hasText("Bosch"))
        app.field("Серийный номер").assert(hasText("SN-2"))
        // This second save carries the fresh version and goes through.
        app.tap("Сохранить")
        app.waitFor("Записано")
        app.waitFor("SN-2")
        server.seed(email) { assets.getValue(id).let { assertEquals("Bosch" to "SN-2", it.manufacturer to it.serial) } }
    }

    @Test
    fun foundManualAcceptedOnOneCardAndDismissedOnAnother() {
        val email = app.signInWithProperty(server)
        // Two cards of the same make and model, plus one manual attached to neither, so both cards
        // are offered the manual.
        val (manual, bath) = server.seed(email) {
            card("Котёл Baxi", maker = "Baxi", model = "Eco-4s")
            val bath = card("Котёл в бане", maker = "Baxi", model = "Eco-4s")
            manual("Руководство Baxi Eco-4s", pdf()).id to bath.id
        }
        openCard("Котёл Baxi")
        app.waitFor("Нашли инструкцию — добавить?")
        // "Добавить" is also a bottom tab, so tapButton skips the tab.
        app.tapButton("Добавить")
        app.gone("Нашли инструкцию — добавить?")
        app.back()
        app.tap("Котёл в бане")
        app.waitFor("Нашли инструкцию — добавить?")
        app.tap("Не надо")
        app.gone("Нашли инструкцию — добавить?")
        server.seed(email) {
            // Accepting attaches the manual to the first card. Dismissing records the manual's
            // media id on the other card, not the document's id.
            assertEquals("Котёл Baxi", assets.getValue(documents.getValue(manual).assetId!!).title)
            assertEquals(setOf(documents.getValue(manual).mediaId), assets.getValue(bath).dismissedManuals)
        }
    }

    @Test
    fun modelScheduleAppliedOnOneCardAndDismissedOnAnother() {
        val email = app.signInWithProperty(server)
        val (boiler, bath) = server.seed(email) {
            // Both manuals share one file and the same two schedule rows, each attached to its own
            // card. The first row cites page 14, which the preview shows.
            val file = pdf()
            val rows = listOf(ScheduleRowRec("Обслуживание котла", 12, page = 14), ScheduleRowRec("Проверка давления", 1))
            val boiler = card("Котёл Baxi", maker = "Baxi", model = "Eco-4s")
            val bath = card("Котёл в бане", maker = "Baxi", model = "Eco-4s")
            manual("Руководство Eco-4s", file, boiler.id, rows)
            manual("Руководство Eco-4s", file, bath.id, rows)
            boiler.id to bath.id
        }
        openCard("Котёл Baxi")
        app.waitFor("По инструкции «Руководство Eco-4s», строк в регламенте: 2")
        app.tap("Посмотреть и применить")
        app.waitFor("Регламент модели")
        app.waitFor("Страница 14")
        // The due field is kept as an interaction so it can be corrected after the failed apply;
        // 31 April does not exist, so NO_SUCH_DAY must show.
        val due = app.onAllNodes(hasSetTextAction() and hasText("Когда", substring = true))[0]
        due.apply { performTextClearance() }.performTextInput("31.04.2027")
        app.tap("Применить")
        app.waitFor(NO_SUCH_DAY)
        due.apply { performTextClearance() }.performTextInput("30.04.2027")
        app.tap("Применить")
        app.waitFor("Записано")
        app.gone("Нашли регламент для вашей модели — применить?")
        app.back()
        app.tap("Котёл в бане")
        app.waitFor("Нашли регламент для вашей модели — применить?")
        app.tap("Не надо")
        app.gone("Нашли регламент для вашей модели — применить?")
        server.seed(email) {
            // Both schedule rows became reminders on the boiler card, and the dismissed card got
            // none.
            assertEquals(setOf("Обслуживание котла", "Проверка давления"), reminders.values.filter { it.assetId == boiler }.map { it.title }.toSet())
            assertTrue(reminders.values.none { it.assetId == bath })
        }
    }

    @Test
    fun twoCardsMergedAndTheMergeUndone() {
        val email = app.signInWithProperty(server)
        // The returned id is the last card's, the one that gets merged away.
        val source = server.seed(email) {
            card("Стиральная машина", kind = "washing_machine")
            card("Котёл в котельной", model = "Eco-4s")
            card("Котёл Baxi", maker = "Baxi").id
        }
        openCard("Котёл Baxi")
        app.tap("Объединить с другой карточкой")
        app.waitFor("Объединить карточки")
        // Accepts the suggested match; undoing right away must clear mergedInto on the server.
        app.tap("Это оно")
        app.waitFor("Карточка объединена")
        app.tap("Вернуть карточку")
        app.waitFor("Записано")
        server.seed(email) { assertNull(assets.getValue(source).mergedInto) }

        // The second round picks the target by hand through the picker, then opens the target from
        // the merged page.
        app.tap("Объединить с другой карточкой")
        app.tap("Не выбрано")
        app.tap("Стиральная машина")
        app.tap("Объединить")
        app.tap("Открыть «Стиральная машина»")
        app.waitFor("Объединено с…")
        app.waitFor("Котёл Baxi")
        // Back from the card that the merged page opens goes to the list below the merged-away card.
        app.back()
        app.waitFor("Котёл в котельной")
        app.gone("Объединено с…")
        app.tap("Стиральная машина")
        app.waitFor("Объединено с…")
        app.tap("Вернуть карточку")
        app.gone("Объединено с…")
        server.seed(email) { assertNull(assets.getValue(source).mergedInto) }
    }

    @Test
    fun improveQueueGivesACardAPlace() {
        val email = app.signInWithProperty(server)
        val dishwasher = server.seed(email) { card("Посудомоечная машина", kind = "dishwasher").id }
        app.tap("Память")
        app.tap("Оборудование")
        // The count of 1 is the dishwasher, the only card without a place.
        app.tap("Можно улучшить · 1")
        app.waitFor("Сначала заведите места")
        app.tap("Завести место")
        app.tap("Добавить место")
        app.type("Название места", "Кухня")
        app.tapInDialog("Добавить")
        app.waitFor("Кухня")
        // Back from the places screen returns to the queue, which now asks where the card stands.
        app.back()
        app.waitFor("Где стоит это оборудование?")
        app.tap("Не выбрано")
        app.tap("Кухня")
        app.tap("Сохранить")
        // Once the only card has a place, the queue is empty and the list loses its improve entry.
        app.waitFor("Улучшать нечего")
        server.seed(email) { assertEquals(places.values.single().id, assets.getValue(dishwasher).locationId) }
        app.tap("Готово")
        app.waitFor("Посудомоечная машина")
        app.gone("Можно улучшить")
    }

    @Test
    fun attentionShowsRemindersIncidentsAndEndingWarranties() {
        val email = app.signInWithProperty(server)
        val today = LocalDate.now()
        // Seeds one overdue and one upcoming reminder, an open incident and a card whose warranty
        // ends in 20 days.
        server.seed(email) {
            ReminderRec(newId(), "Поверка счётчиков", today.minusDays(10)).also { reminders[it.id] = it }
            ReminderRec(newId(), "Замена фильтра", today.plusDays(7)).also { reminders[it.id] = it }
            IncidentRec(newId(), "Течь под мойкой", today.minusDays(2)).also { incidents[it.id] = it }
            card("Холодильник", kind = "fridge", warranty = today.plusDays(20))
        }
        // The hub reads the digest afresh when its tab is opened again.
        app.tap("Память")
        app.tap("Главная")
        app.tap("Требует внимания")
        app.waitFor("Просрочено")
        app.waitFor("Поверка счётчиков")
        app.waitFor("Замена фильтра")
        // A reminder done through its work form is gone from the board on return.
        app.tap("Выполнено")
        app.waitFor("Поверка счётчиков")
        app.tap("Записать работу")
        app.waitFor("Замена фильтра")
        app.gone("Поверка счётчиков")
        // The lower sections are not laid out until scrolled to, so each is brought into the list
        // in turn before the card is tapped.
        app.scrollTo("Открытые случаи")
        app.scrollTo("Течь под мойкой")
        app.scrollTo("Гарантия заканчивается")
        app.scrollTo("Холодильник")
        app.tap("Холодильник")
        app.waitFor("Гарантия до")
    }

    @Test
    fun searchGroupsResultsClipsLongQueriesAndFindsNothing() {
        val email = app.signInWithProperty(server)
        server.seed(email) {
            val room = PlaceRec(newId(), "Котельная", null).also { places[it.id] = it }
            card("Котёл Baxi", place = room.id)
            DocumentRec(newId(), "warranty", "Гарантийный талон на котёл", pdf()).also { documents[it.id] = it }
            // The work record matches "кот" only through its description.
            WorkRec(newId(), "cleaning", "Чистка", LocalDate.now(), description = "Чистка котла").also { works[it.id] = it }
        }
        app.tap("Найти в памяти дома")
        app.type("Найти в памяти дома", "кот")
        // Matching only headings keeps a tab or a row with the same word from satisfying the wait.
        for (group in listOf("Оборудование", "Документы", "История работ", "Места")) {
            app.waitUntil(15_000) { app.onAllNodes(isHeading() and hasText(group)).fetchSemanticsNodes().isNotEmpty() }
        }
        app.waitFor("Гарантийный талон на котёл")

        // 130 letters are typed, the field keeps 120 of them as asserted below, and that query
        // finds nothing.
        app.type("Найти в памяти дома", "я".repeat(130))
        app.waitFor("Ничего не нашлось. Попробуйте другое слово.")
        app.waitFor("Спросить дом")
        // Reads the field's editable text from semantics, because hasText would also match the
        // label.
        val typed = app.field("Найти в памяти дома").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals("я".repeat(120), typed)
    }

    // ── rules ───────────────────────────────────────────────────────────────

    @Test
    fun equipmentFilterFoldsCaseAndYoAndNeedsEveryWord() {
        // Each row carries a title, a kind label and a place name, and the filter searches all
        // three.
        val boiler = AssetRow(UUID.randomUUID(), "Котёл Baxi", "active", "boiler", "Котёл", "Котельная")
        val washer = AssetRow(UUID.randomUUID(), "Стиральная машина", "active", "washing_machine", "Стиральная машина", "Ванная")
        val rows = listOf(boiler, washer)
        assertEquals(listOf(boiler), filterAssets(rows, "КОТЕЛ"))
        assertEquals(listOf(boiler), filterAssets(rows, "котёл"))
        assertEquals(listOf(washer), filterAssets(rows, " ванная  МАШ "))
        assertEquals(emptyList<AssetRow>(), filterAssets(rows, "котел ванная"))
        // A blank query keeps every row.
        assertEquals(rows, filterAssets(rows, "   "))
    }

    @Test
    fun assetDateTexts() {
        val may17 = OffsetDateTime.parse("2019-05-17T00:00:00Z")
        // Precision decides the format: year, then month.year, then the full day. The unrecognised
        // "decade" falls back to the full day.
        assertEquals("2019", partialDateText(Wire.PartialDate(may17, "year")))
        assertEquals("05.2019", partialDateText(Wire.PartialDate(may17, "month")))
        assertEquals("17.05.2019", partialDateText(Wire.PartialDate(may17, "day")))
        assertEquals("17.05.2019", partialDateText(Wire.PartialDate(may17, "decade")))
        // The day as it is where the moment was recorded, not in UTC.
        assertEquals("17.05.2030", exactDateText(OffsetDateTime.parse("2030-05-17T01:30:00+03:00")))
        // dayText turns an ISO day into dd.MM.yyyy and passes any other text through unchanged.
        assertEquals("17.05.2030", dayText("2030-05-17"))
        assertEquals("завтра", dayText("завтра"))
    }

    @Test
    fun placeRowsIndentByDepthAndStopNestingAtTheMaximum() {
        val home = UUID.randomUUID()
        val floor = UUID.randomUUID()
        // Three levels with stored depths 1 to 3, against a maxDepth of 3.
        val rows = Locations(
            listOf(Location(home, "Дом", 1), Location(floor, "1 этаж", 2, home), Location(UUID.randomUUID(), "Котельная", 3, floor)),
            maxDepth = 3,
        ).rows()
        // Stored depth 1 becomes indent 0, and only the row at the maximum depth cannot take
        // children.
        assertEquals(listOf(0, 1, 2), rows.map { it.depth })
        assertEquals(listOf(true, true, false), rows.map { it.nestable })
        assertEquals(home.toString(), rows.first().id)
    }

    @Test
    fun warrantyDateMustBeARealDay() {
        // isoDay accepts d.M.yyyy without leading zeros and trimmed ISO dates. A blank input gives
        // an empty string, while impossible days, other separators and month-only text give null.
        assertEquals("2024-03-05", isoDay("5.3.2024"))
        assertEquals("2024-03-05", isoDay(" 2024-03-05 "))
        assertEquals("", isoDay("  "))
        assertNull(isoDay("31.02.2024"))
        assertNull(isoDay("2023-02-29"))
        assertNull(isoDay("17/05/2024"))
        assertNull(isoDay("05.2024"))
        // Given a field name, an impossible day throws an ApiFailure shaped like the server's 422
        // reply, with NO_SUCH_DAY under that field.
        try {
            isoDay("30.02.2030", "warranty_until")
            fail("a day that does not exist passed")
        } catch (e: ApiFailure) {
            assertEquals(422, e.status)
            assertEquals(mapOf("warranty_until" to NO_SUCH_DAY), e.fields)
        }
    }

    @Test
    fun anEditSendsOnlyWhatChangedAndAStaleOneKeepsThePersonsChanges() {
        // The values are in wire form, with version "3" and tags fingerprint "f1".
        val form = AssetForm(AssetFormValues("boiler", "Котёл", "Baxi", "Eco-4s", "SN-1", "2019", "2030-05-17", ""), emptyList(), "3", "f1")
        val was = form.fields()
        // fields() turns ISO dates into dd.MM.yyyy for the form.
        assertEquals("17.05.2030", was.warrantyUntil)
        val mine = was.copy(serial = "SN-2", warrantyUntil = "1.6.2030")
        // The patch holds only the changed fields plus the version, with dates turned back to ISO:
        // "1.6.2030" becomes "2030-06-01".
        assertEquals(AssetPatch(version = "3", serial = "SN-2", warrantyUntil = "2030-06-01"), mine.patch(form))
        // A tag change sends the fingerprint and the full tag list along with the new tag.
        assertEquals(AssetPatch(version = "3", tagsFingerprint = "f1", assetTags = emptyList(), assetNewTag = "Газ"), was.copy(newTag = "Газ").patch(form))
        // Meanwhile someone else changed the maker and the serial: the maker is taken, the serial typed here stays.
        val now = was.copy(manufacturer = "Bosch", serial = "SN-9")
        // Fields the person changed since was are taken from mine, and the rest from now.
        assertEquals(now.copy(serial = "SN-2", warrantyUntil = "1.6.2030"), mine.rebase(mine, was, now))
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun Prop.card(
        title: String, kind: String = "boiler", maker: String? = null, model: String? = null, serial: String? = null,
        place: UUID? = null, warranty: LocalDate? = null,
    ) = AssetRec(newId(), kind, title, maker, model, serial, locationId = place, warrantyUntil = warranty).also { assets[it.id] = it }

    /**
     * Stores a media record holding a few PDF header bytes under this property and returns its id.
     */
    private fun Prop.pdf() = MediaRec(newId(), id, "document", "application/pdf", "%PDF-1.4".toByteArray(), newId().toString())
        .also { media[it.id] = it }.id

    /**
     * Manuals always carry the same make and model as the seeded cards, so they match those cards.
     */
    private fun Prop.manual(title: String, file: UUID, asset: UUID? = null, rows: List<ScheduleRowRec> = emptyList()) =
        DocumentRec(newId(), "manual", title, file, assetId = asset, manufacturer = "Baxi", model = "Eco-4s", scheduleRows = rows)
            .also { documents[it.id] = it }

    /**
     * Waits for the card page's "Записано" before returning, so the caller starts on a loaded
     * card.
     */
    private fun openCard(title: String) {
        app.tap("Память")
        app.tap("Оборудование")
        app.tap(title)
        app.waitFor("Записано")
    }
}

/** Clicks [action] inside the list card titled [row]. */
private fun AppRule.tapIn(row: String, action: String) {
    // The row is the clickable ancestor carrying the row text, so this picks the action inside
    // that card even when other rows have the same action.
    val control = hasText(action) and hasClickAction() and hasAnyAncestor(hasText(row) and hasClickAction())
    waitUntil(15_000) { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(control)[0].shown().performClick()
    waitForIdle()
}

/** Clicks the button [text], not the bottom-nav tab of the same name. */
private fun AppRule.tapButton(text: String) {
    waitFor(text)
    // Nodes with Role.Tab are excluded, so a bottom-nav item of the same name is never clicked.
    val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    onAllNodes(hasText(text) and hasClickAction() and !tab)[0].shown().performClick()
    waitForIdle()
}

/** The text field labelled [label]. */
private fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label, substring = true))

/** Types into the screen's only text field (one with a placeholder rather than a label). */
private fun AppRule.filter(value: String) {
    // onNode requires exactly one text field on screen, or the test fails.
    onNode(hasSetTextAction()).apply { performTextClearance() }.performTextInput(value)
    waitForIdle()
}

/** Brings the row holding [text] into the screen's list (rows further down are not laid out yet). */
private fun AppRule.scrollTo(text: String) {
    // Requires exactly one scrollable container on the screen.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    waitFor(text)
}

/**
 * Waits until no node contains text, even as a substring; unlike waitFor, a timeout here prints no
 * tree.
 */
private fun AppRule.gone(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Answers the photo picker the app just opened with a small JPEG. */
private fun AppRule.pickPhoto() {
    val uri = Uri.parse("content://tests/cover.jpg")
    val jpeg = picture("jpg")
    // Registers the JPEG bytes for the content URI, so the app's contentResolver can open it.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
    val shadow = shadowOf(activity)
    // Takes the intent the app launched for a result and answers it with RESULT_OK and the URI, as
    // the system picker would.
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}
