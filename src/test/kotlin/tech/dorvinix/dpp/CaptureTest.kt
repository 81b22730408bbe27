// Issue 8: capture, upload, recognition, drafts and photos.
//
// Stand-in: the phone's camera. Under Robolectric CameraX gives the app no camera (the capture
// screen says «Камера недоступна…» and «Снять кадр» stays off), so `shoot` below stands in for the
// shot: it hands the capture screen's CaptureViewModel a real JPEG, as CameraBox's onShot does.
// The pictures are drawn with PDFBox (a page rendered to a JPEG), not with an android Bitmap under
// native graphics, which Robolectric does not ship for Linux on Arm.
package tech.dorvinix.dpp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.DraftKind
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.FieldBand
import tech.dorvinix.dpp.api.MediaState
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.DraftLink
import tech.dorvinix.dpp.api.model.MediaAccepted
import tech.dorvinix.dpp.capture.CaptureViewModel
import tech.dorvinix.dpp.capture.OFFLINE_PAUSE_MS
import tech.dorvinix.dpp.capture.PhotoUpload
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.PollEnd
import tech.dorvinix.dpp.capture.RecognizeState
import tech.dorvinix.dpp.capture.RecognizeViewModel
import tech.dorvinix.dpp.capture.UploadViewModel
import tech.dorvinix.dpp.capture.poll
import tech.dorvinix.dpp.capture.uploadPhoto
import tech.dorvinix.dpp.confirm.document
import tech.dorvinix.dpp.confirm.freshCard
import tech.dorvinix.dpp.confirm.nameplate
import tech.dorvinix.dpp.media.PhotoView
import tech.dorvinix.dpp.media.panLimit
import tech.dorvinix.dpp.media.photoView
import tech.dorvinix.dpp.stub.DraftRec
import tech.dorvinix.dpp.stub.MediaRec
import tech.dorvinix.dpp.stub.StubServer
import tech.dorvinix.dpp.stub.fold
import tech.dorvinix.dpp.ui.ScreenStores

/** A common phone's screen (on Robolectric's default 320×470 dp the camera's 3:4 frame pushes the
 *  capture screen's buttons off the bottom). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CaptureTest {
    /**
     * The server the app signs in against; seed and the media and drafts helpers below read its
     * store under a lock on that store and post to its port.
     */
    private val server = Stand.server()
    /**
     * Starts MainActivity and drives its Compose tree; every helper at the bottom is an extension
     * on this rule and reaches the activity through it.
     */
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Drawn once for each test instance by the jpeg helper; the gallery pick later sends these
     * very bytes again, which is what makes the server report a repeat.
     */
    private val plate = jpeg("BAXI ECO-4s", "S/N 1234567", "Котёл газовый")
    /**
     * Five lines, so the page is 60 + 45 × 5 = 285 points tall.
     */
    private val act = pdf("Акт выполненных работ № 14", "Дата 17.05.2024", "Исполнитель: ООО Тепло",
        "Замена датчика тяги котла", "Итого 4500,00")

    @Test
    fun photographANameplateOrPickOneFromTheGallery() {
        // The returned email keys the account in the server's store for the checks at the end of
        // the test.
        val email = app.signInWithProperty(server)
        app.tap("Добавить")
        app.tap("Снять шильдик")
        // The screen asks for the camera; refused, it says so and offers the app's settings.
        app.answerCameraRequest(granted = false)
        app.waitFor("Без доступа к камере снять кадр нельзя.")
        app.tap("Разрешить в настройках")
        // The tap must start the system page for this app's details; the intent is read from the
        // activity's record of started activities.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        // Allowed in settings: back on the screen, the viewfinder shows.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Stepping the activity down to STARTED and back to RESUMED imitates returning from
        // settings; the viewfinder only shows if the screen checks the permission again on resume.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.waitFor("Снять кадр")
        app.shoot(plate)
        // Recognition runs on the server, so these waits are given a longer limit than the
        // default.
        app.waitFor("Распознаю кадр…", 30)
        app.waitFor("Распознано. Проверьте, что прочитано верно.", 60)
        app.tap("Проверить")
        // The draft opens with what was read from the plate, including the serial number checked
        // on the next line.
        app.waitFor("Похоже: Котёл Baxi")
        app.waitFor("1234567")

        // The same plate from the gallery: a file the app reads through its ContentResolver.
        app.tap("Добавить")
        app.tap("Снять шильдик")
        app.tap("Выбрать из галереи")
        app.pick(app.file("plate.jpg", plate))
        // The same bytes were sent again, so the server marks the frame as already stored, yet the
        // screen still reaches the recognised state.
        app.waitFor("Этот кадр уже в памяти дома.", 60)
        app.waitFor("Распознано. Проверьте, что прочитано верно.", 60)
        app.tap("Ещё кадр")
        app.tap("Выбрать из галереи")
        // The sparse file is over the limit, so the screen refuses it before any upload begins.
        app.pick(app.bigFile())
        app.waitFor("Файл больше 25 МБ — сервер его не примет.")
        // The shot and the pick were sent; the big file never was.
        assertEquals(listOf("nameplate", "nameplate"), server.media(email).map { it.purpose })
    }

    @Test
    fun uploadABatchOfPhotos() {
        val email = app.signInWithProperty(server)
        // Granted up front, so the capture screen shows its viewfinder without raising a
        // permission request.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.tap("Добавить")
        app.tap("Добавить фотографии")
        // From the camera screen: several pictures from the gallery make a batch there.
        app.tap("Снять")
        app.tap("Выбрать из галереи")
        // Two files go back to the screen as clip data, the way a multi-select picker answers.
        app.pick(app.file("fuse.jpg", jpeg("Щиток")), app.file("meter.jpg", jpeg("Счётчик")))
        app.waitFor("Сохранено 2 фото", 30)
        app.tap("Ещё кадр")
        app.waitFor("Снять кадр")
        // Back to the upload screen, where the second batch is picked.
        app.tap("К загрузке")

        app.tap("Выбрать из галереи")
        // Four files: the receipt and the scheme fit; the big file fails on size and the text file
        // on type, each with its own message.
        val picker = app.pick(
            app.file("receipt.jpg", jpeg("Кассовый чек", "Итого 1 250,00")),
            app.bigFile(),
            app.file("notes.txt", "не снимок".toByteArray()),
            app.file("scheme.jpg", jpeg("Схема щитка")),
        )
        // The screen asks the picker for at most 10 images at a time.
        assertEquals(10, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // 2 of 4 saved; the two failures are counted on the next line.
        app.waitFor("Сохранено 2 из 4", 30)
        app.waitFor("Не загрузились: 2. Повторите их — сохранённое не потеряется.", 30)
        app.waitFor("Файл больше 25 МБ — сервер его не примет.")
        app.waitFor("Подойдёт только снимок (JPEG, PNG).")
        // The receipt's text reads as a document, so it gets a draft; the scheme stays a plain photo.
        app.waitFor("Найдено карточек: 1")
        // Only the receipt is recognised and only the scheme is left as a plain saved photo, so
        // each word appears on exactly one row.
        assertEquals(1, app.onAllNodes(hasText("Распознано")).fetchSemanticsNodes().size)
        assertEquals(1, app.onAllNodes(hasText("Сохранено")).fetchSemanticsNodes().size)
        app.waitFor("Выбрать ещё")
        // Four photo uploads in all: two from the camera screen's batch and the receipt and scheme
        // from this one; the refused files never reached the server.
        assertEquals(4, server.media(email).count { it.purpose == "photo" })
    }

    @Test
    fun recogniseADocumentFile() {
        app.signInWithProperty(server)
        app.tap("Добавить")
        app.tap("Распознать документ")
        app.tap("Выбрать файл")
        // The returned intent is the one the screen started, so its action and MIME types can be
        // checked.
        val picker = app.pick(app.file("act.pdf", act))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // Both PDFs and images can be picked.
        assertEquals(listOf("application/pdf", "image/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Recognised, the draft opens by itself.
        app.waitFor("Похоже: Акт выполненных работ № 14", 60)
        app.waitFor("ООО Тепло")
        app.waitFor("Записать работу в историю")
    }

    /** A narrower phone: under Robolectric a labelled text field in a dialog never settles on a screen
     *  360 dp or wider (a plain material3 OutlinedTextField with a label does the same), and the place
     *  is made in such a dialog. */
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun reviewTheDrafts() {
        // The seeds below are sent one at a time, each waiting for its draft, so the drafts come
        // in this order.
        val email = app.signInWithProperty(server)
        // Four files recognised on the server: two shots of one boiler, an act, a blank frame.
        server.seed(email, "nameplate", plate)
        server.seed(email, "nameplate", jpeg("BAXI", "S/N 1234567", "Котёл газовый настенный"))
        server.seed(email, "document", act)
        // With no lines the helper draws a blank 560 × 60 page, which gives the frame with no
        // text.
        server.seed(email, "nameplate", jpeg())
        app.tap("Память")
        app.tap("Проверить распознанное")
        app.waitFor("Что на фотографиях")

        // A new card, with its place made on the way.
        app.tap("Не выбрано")  // «Место установки» of the first card
        app.tap("Добавить место")
        app.type("Название места", "Котельная")
        app.tapInDialog("Добавить")  // not the «Добавить» tab
        // The new place's name now fills the card's place field.
        app.waitFor("Котельная")
        app.tap("Всё верно")
        app.waitFor("Карточка «Котёл Baxi» заведена.")
        // The second shot has the same serial number: the server points at the card; it goes there.
        app.tap("Всё верно")
        app.waitFor("Серийный номер совпадает с карточкой «Котёл Baxi».")
        app.tap("Дописать в «Котёл Baxi», а не заводить второе")
        app.tap("Всё верно")
        app.waitFor("Дописали в карточку «Котёл Baxi».")
        // The act becomes a document and a work in the history.
        app.tap("Всё верно")
        app.waitFor("Документ «Акт выполненных работ № 14» сохранён. Работа записана в историю.")
        // The unreadable frame is put away.
        app.waitFor("На кадре не нашлось текста")
        app.tap("Убрать")
        // Waits until the rejected draft's button is gone, meaning the server took the rejection.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Убрать")).fetchSemanticsNodes().isEmpty() }

        // The store is read under its own lock, as the helpers at the bottom read it.
        synchronized(server.store) {
            // single() also checks the house has exactly one property and, on the next line,
            // exactly one live asset: the second shot was merged rather than made into a second
            // card.
            val prop = server.store.account(email).properties.values.single()
            val boiler = prop.liveAssets().single()
            assertEquals("Котельная", prop.places[boiler.locationId]?.title)
            assertEquals("1234567", boiler.serial)
            val document = prop.documents.values.single()
            // The work recorded from the act points at the document saved from it.
            assertEquals(document.id, prop.works.values.single().documentId)
            // Draft states in seed order: both plates and the act were settled, the blank frame
            // was rejected.
            assertEquals(listOf("settled", "settled", "settled", "rejected"), prop.drafts.values.map { it.state })
        }
    }

    @Test
    fun browseThePhotosAndStepThroughOne() {
        val email = app.signInWithProperty(server)
        // Three pictures, a second apart so their order is plain: the newest comes first.
        server.seed(email, "nameplate", plate)
        // The pauses keep the three seeds' times apart, so the gallery's newest-first order is
        // fixed.
        Thread.sleep(1_100)
        server.seed(email, "problem", jpeg("Течь под раковиной"))
        Thread.sleep(1_100)
        server.seed(email, "photo", jpeg("Схема щитка"))
        app.tap("Память")
        app.tap("Фотографии")
        app.waitFor("Шильдик ·", 30)
        // The plain photo was seeded last, so it is the newest and opens first.
        app.waitFor("Фото ·").performClick()
        app.waitFor("← Раньше")
        // The newest photo has nothing later to step to.
        assertTrue(app.onAllNodes(hasText("Позже →")).fetchSemanticsNodes().isEmpty())
        // The original itself is drawn.
        app.waitUntil(15_000) { app.onAllNodes(hasContentDescription("Фотография из памяти дома")).fetchSemanticsNodes().isNotEmpty() }
        app.tap("← Раньше")
        app.waitFor("Проблема ·")
        app.tap("← Раньше")
        app.waitFor("Шильдик ·")
        // The nameplate was seeded first, so it is the oldest and has nothing earlier.
        assertTrue(app.onAllNodes(hasText("← Раньше")).fetchSemanticsNodes().isEmpty())
        app.tap("Позже →")
        app.waitFor("Проблема ·")
    }

    // ── rules ────────────────────────────────────────────────────────────────

    @Test
    fun pollingWaitsAsToldAndStallsAfterSixOfflineFailuresInARow() = runTest {
        // retry_after_ms is waited out, and the poll ends on the first answer without it.
        val answers = ArrayDeque(listOf<Long?>(500, 1200, null))
        // The first lambda fetches an answer and the second turns it into a wait; a null wait ends
        // the poll.
        val done = poll({ answers.removeFirst() }, { it })
        assertEquals(PollEnd.Done(null), done)
        // runTest's virtual clock moves over the waits without real time passing: 500 + 1200 =
        // 1700 ms.
        assertEquals(1700L, currentTime)

        // Offline is retried every 2 s; a fetched value resets the streak; the sixth in a row stalls.
        var calls = 0
        val streaks = mutableListOf<Int>()
        val offline = ApiFailure.Offline(IOException("down"))
        val start = currentTime
        // Calls 1 and 2 fail offline, call 3 fetches 0, which maps to a wait of 0 and so polls
        // again at once, and calls 4 to 9 fail.
        val end = poll({ if (++calls == 3) 0L else throw offline }, { _: Long -> 0L }, onOffline = { streaks += it })
        assertEquals(PollEnd.Stalled, end)
        // onOffline reports the streak: 1, 2 before the fetch resets it, then 1 to 5; the sixth
        // failure in a row ends the poll as Stalled without a report.
        assertEquals(listOf(1, 2, 1, 2, 3, 4, 5), streaks)
        // Three calls before the reset plus the six failures after it make 9.
        assertEquals(9, calls)
        // Each of the 7 reported failures is followed by one offline pause; the fetch waited 0, so
        // those pauses are all the time that passed.
        assertEquals(7 * OFFLINE_PAUSE_MS, currentTime - start)

        // Any other failure is not waited out.
        val refused = ApiFailure(ErrorCode.NotFound, 404, "нет")
        // A refusal such as NotFound comes straight out of poll as the same exception, with no
        // pause and no retry.
        val thrown = runCatching { poll({ throw refused }, { _: Long -> null }) }.exceptionOrNull()
        assertEquals(refused, thrown)
    }

    @Test
    fun aFileOver25MbIsRefusedBeforeSendingAndOneOfExactly25MbGoesOut() {
        // 25 × 1024 × 1024 = 26,214,400 bytes, the largest length that may still be sent.
        val limit = 25L * 1024 * 1024
        val sent = mutableListOf<Long>()
        val real = ApplicationProvider.getApplicationContext<DppApplication>().graph.client
        // Delegates everything to the app's client except uploadMedia, which records the body's
        // declared length and then fails as offline, so nothing leaves the test.
        val client = object : DppClient by real {
            override suspend fun uploadMedia(propertyId: String, purpose: Purpose, body: UploadBody, recognize: Boolean, assetId: String?): MediaAccepted {
                sent += body.length
                throw ApiFailure.Offline(IOException("no network in this test"))
            }
        }
        // Only the declared length is checked; the stream behind it is empty.
        fun file(length: Long) = Picked("Гарантия.pdf", UploadBody("application/pdf", length) { ByteArrayInputStream(ByteArray(0)) })

        // A document for recognition.
        val recognize = RecognizeViewModel(client, UUID.randomUUID().toString()) {}
        recognize.pick(file(limit + 1))
        // One byte over the limit fails at once as too big and cannot be retried; sent stays
        // empty, so no upload was tried.
        assertEquals(RecognizeState.Failed("Гарантия.pdf", UploadViewModel.TOO_BIG, canRetry = false), recognize.state.value)
        recognize.pick(file(limit))
        // Exactly at the limit the upload is tried; the client then fails it as offline, and the
        // wait ends once the view model is no longer busy.
        app.waitUntil(5_000) { recognize.state.value is RecognizeState.Failed && !recognize.busy && sent.isNotEmpty() }
        assertEquals(listOf(limit), sent)
        // A photo field's file (a card's cover, a note's photo).
        assertEquals(PhotoUpload.Refused(UploadViewModel.TOO_BIG), runBlocking { client.uploadPhoto("p", file(limit + 1).body) })
        assertEquals(listOf(limit), sent)
    }

    @Test
    fun confirmBodiesCarryWhatTheCardShows() {
        // Each field uses its key as its label and takes the prefill band.
        fun field(key: String, value: String) = Wire.DraftField(key, key, value, FieldBand.Prefill.wire)
        val key = UUID.randomUUID().toString()
        // The serial is sent padded with spaces; a warranty day is typed in and merge is ticked on
        // the card.
        val plate = freshCard(Wire.Draft("d1", DraftKind.Nameplate.wire, fields = listOf(field("kind", "boiler"), field("title", "Котёл"), field("serial", " 123 "))))
            .let { it.copy(input = it.input.copy(values = it.input.values + ("warranty_until" to "31.12.2027"), merge = true)) }
        // The day goes out as YYYY-MM-DD, blanks trimmed; no target, no merge, whatever the box says.
        val body = plate.nameplate(null, key)
        // 31.12.2027 goes out as 2027-12-31.
        assertEquals("2027-12-31", body.warrantyUntil)
        assertEquals("123", body.serial)
        // Merge stays false despite the ticked box, because the card has no target.
        assertEquals(false, body.merge)
        val target = plate.copy(target = Wire.MergeTarget("00000000-0000-0000-0000-000000000001", "Котёл Baxi")).nameplate(null, key)
        // With a target both merge and its offer go out true.
        assertEquals(true to true, target.merge to target.mergeOffered)
        // A day that does not exist is refused under its field, before anything is sent.
        val noDay = plate.copy(input = plate.input.copy(values = plate.input.values + ("warranty_until" to "31.02.2027")))
        // 31 February does not exist, so building the body throws an ApiFailure whose fields name
        // the warranty field.
        val refused = runCatching { noDay.nameplate(null, key) }.exceptionOrNull() as ApiFailure
        assertEquals(setOf("warranty_until"), refused.fields.keys)

        // A document's work goes only while «Записать работу в историю» is ticked; its link only while kept.
        val act = freshCard(
            Wire.Draft(
                "d2", DraftKind.Document.wire,
                document = Wire.DraftDocument(
                    listOf(field("document_type", "act"), field("document_title", "Акт"), field("document_issued", "2024-05-17")),
                    emptyList(), emptyList(), DraftLink("asset:1", UUID.randomUUID(), "Котёл"),
                    Wire.DraftWork(listOf(field("work_kind", "repair"), field("performed", "2024-05-17")), emptyList(), recordWork = true),
                ),
            ),
        )
        val withWork = act.document()
        // Ticked and kept: the work's kind and the document's link both go out.
        assertEquals(Triple(true, "repair", "asset:1"), Triple(withWork.recordWork, withWork.workKind, withWork.documentLink))
        assertEquals("2024-05-17", withWork.documentIssued)
        // Unticking the work and dropping the link empties the work kind, the link and the
        // performed day.
        val bare = act.copy(input = act.input.copy(recordWork = false, link = false)).document()
        assertEquals(Triple(false, null, null), Triple(bare.recordWork, bare.workKind, bare.documentLink))
        assertEquals(null, bare.performed)
    }

    @Test
    fun aPhotoStepsToItsNeighboursAndPansNoFurtherThanItsEdges() {
        // The list is ordered newest first, so "new" has no newer neighbour and "old" no older
        // one.
        val items = listOf("new", "mid", "old").map { Wire.GalleryItem(it, MediaState.Ready.wire, it) }
        assertEquals(null to "mid", photoView(items, "new").let { it.newer to it.older })
        assertEquals("mid" to null, photoView(items, "old").let { it.newer to it.older })
        // A photo no longer in the gallery still opens, with nowhere to step.
        assertEquals(PhotoView("gone", null, null, null), photoView(items, "gone"))
        // The original's address is built from the id alone.
        assertEquals("/api/v1/media/gone/original", photoView(items, "gone").original)

        // A 400×300 picture fitted into a 400×400 box: unzoomed it cannot move; at 2× it moves by
        // half the overflow each way (800 − 400 across, 600 − 400 down).
        val box = Size(400f, 400f)
        val picture = Size(400f, 300f)
        // At 1× the picture fits the box, so there is no overflow to pan over.
        assertEquals(Offset.Zero, panLimit(box, picture, 1f))
        // At 2× the picture is 800 × 600; the overflow is 400 across and 200 down, and half of
        // each is 200 and 100.
        assertEquals(Offset(200f, 100f), panLimit(box, picture, 2f))
        // An empty picture gives no pan at any zoom.
        assertEquals(Offset.Zero, panLimit(box, Size(0f, 0f), 3f))
    }
}

// ── the stand-in camera and the system pickers ───────────────────────────────

/**
 * Stand-in for the camera's shot: the JPEG goes to the capture screen's own CaptureViewModel, the
 * view model CameraBox hands its shot to (`CameraBox(true, viewModel::shoot)`).
 */
private fun AppRule.shoot(jpeg: ByteArray) {
    val activity = activity
    // The top of the app's screen stack is the capture screen the test is on.
    val stack = ViewModelProvider(activity)[AppViewModel::class.java].screens.value
    val stores = ViewModelProvider(activity)[ScreenStores::class.java]
    // The key joins the top's index and the screen, so with three screens on the stack it reads
    // "2:" followed by the screen.
    val store = stores.storeFor("${stack.lastIndex}:${stack.last()}")
    // The factory overrides nothing, so the lookup relies on the CaptureViewModel the capture
    // screen already keeps in that store.
    val capture = ViewModelProvider.create(store, object : ViewModelProvider.Factory {})[CaptureViewModel::class.java]
    runOnUiThread { capture.shoot(jpeg) }
    // Lets the shot's work and the recomposition settle before the test waits for text.
    waitForIdle()
}

/** Answers the screen's camera permission request, as the system dialog would. */
private fun AppRule.answerCameraRequest(granted: Boolean) {
    val shadow = shadowOf(activity)
    // The screen raises the request on its own after opening, so the helper waits for it before
    // answering.
    waitUntil(5_000) { shadow.lastRequestedPermission != null }
    val request = shadow.lastRequestedPermission
    // The screen must ask for the camera alone.
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    // The grant is recorded before the result is delivered, so a later permission check agrees
    // with the answer.
    if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    runOnUiThread {
        // The result goes straight to the activity's own callback, as the system dialog's answer
        // would.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }
    waitForIdle()
}

/** Answers the picker the screen just opened with [uris] (one as data, more as clip data). */
private fun AppRule.pick(vararg uris: Uri): Intent {
    // Other starts (the settings page, the permission dialog) are passed over.
    val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .last { it.requestCode >= 0 && it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
    val data = Intent()
    // One file goes back as the intent's data; with more, the first starts the clip data and the
    // rest are added after it.
    if (uris.size == 1) data.data = uris[0]
    else data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    // Delivers the result to the picker request found above, as the system would on RESULT_OK.
    runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data) }
    waitForIdle()
    // Returned so tests can check the action and extras the screen asked the picker for.
    return started.intent
}

/**
 * Writes the bytes into the activity's cache folder and hands back a file Uri for the app to read.
 */
private fun AppRule.file(name: String, bytes: ByteArray): Uri =
    Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })

/** A picture a little over 25 MiB (a sparse file: nothing is sent, so its bytes do not matter). */
private fun AppRule.bigFile(): Uri {
    val f = File(activity.cacheDir, "panorama.jpg")
    // 25 × 1024 × 1024 + 1 = 26,214,401 bytes, one over the limit; setLength only extends the
    // file.
    RandomAccessFile(f, "rw").use { it.setLength(25L * 1024 * 1024 + 1) }
    return Uri.fromFile(f)
}

/**
 * Every upload across the account's properties, read under the store's lock.
 */
private fun StubServer.media(email: String): List<MediaRec> =
    synchronized(store) { store.account(email).properties.values.flatMap { it.media.values } }

private fun StubServer.drafts(email: String): List<DraftRec> =
    synchronized(store) { store.account(email).properties.values.flatMap { it.drafts.values } }

/** A file put on the server for the account's property, as another phone of the house would. */
private fun StubServer.seed(email: String, purpose: String, bytes: ByteArray) {
    // The token comes from the session whose folded email matches; single() requires the account
    // to own exactly one property.
    val (token, property) = synchronized(store) {
        store.sessions.values.first { fold(it.email) == fold(email) }.token to store.account(email).properties.keys.single()
    }
    // Only documents are sent with recognition asked for in the query.
    val recognize = if (purpose == "document") "&recognize=true" else ""
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/v1/properties/$property/media?purpose=$purpose$recognize"))
        .header("Authorization", "Bearer $token").POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build()
    // Counted before sending, so the loop below can see the new draft arrive.
    val drafts = drafts(email).size
    val reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    // On any status but 201 the failure message is the server's reply body.
    assertEquals(reply.body(), 201, reply.statusCode())
    // Recognised files are waited for, so their drafts come in the order they were sent.
    if (purpose == "photo" || purpose == "problem") return
    val until = System.currentTimeMillis() + 60_000
    // Polls every 100 ms until a draft is added or 60 s have passed; on timeout it returns without
    // failing.
    while (drafts(email).size == drafts && System.currentTimeMillis() < until) Thread.sleep(100)
}

// ── test files, drawn at test time ───────────────────────────────────────────

/** A one-page PDF with [lines] in large black letters on white (PDFBox's own Liberation Sans). */
private fun pdf(vararg lines: String): ByteArray = PDDocument().use { doc ->
    val page = PDPage(PDRectangle(560f, 60f + 45f * lines.size))
    doc.addPage(page)
    // A Type0 font embeds the glyphs it uses, which lets the lines be Cyrillic.
    val font = PDType0Font.load(doc, PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
    PDPageContentStream(doc, page).use { text ->
        lines.forEachIndexed { i, line ->
            text.beginText()
            text.setFont(font, 28f)
            // Lines are 45 points apart; on the five-line act the first baseline sits at 285 − 50
            // = 235 and the last at 55.
            text.newLineAtOffset(20f, page.mediaBox.height - 50f - 45f * i)
            text.showText(line)
            text.endText()
        }
    }
    // The whole document is saved into memory; nothing is written to disk.
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** A photograph of [lines]: the PDF's page drawn at 150 dpi and saved as a JPEG. */
private fun jpeg(vararg lines: String): ByteArray = Loader.loadPDF(pdf(*lines)).use { doc ->
    val image = PDFRenderer(doc).renderImageWithDPI(0, 150f, ImageType.RGB)
    // The rendered page is encoded as a JPEG in memory; at 150 dpi a 560-point-wide page comes out
    // about 1167 pixels wide.
    ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}
