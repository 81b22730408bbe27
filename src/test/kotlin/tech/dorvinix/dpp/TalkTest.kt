/*
 * Covers asking the house, reporting a problem, dictating by voice and sharing a card with a
 * technician. UI tests drive MainActivity against the server from Stand and answer the permission
 * and picker activities through Robolectric shadows. The other tests check WavEncoder, the record
 * loop and its cap, the gates in TalkState, and the TalkViewModel and ShareViewModel built on a
 * DppClient made by nothingElse, where only the calls a test expects are overridden. Voice and
 * Source feed audio to the recorder in place of a microphone.
 */
package tech.dorvinix.dpp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ShareBlockChoice
import tech.dorvinix.dpp.share.SharePage
import tech.dorvinix.dpp.share.ShareViewModel
import tech.dorvinix.dpp.stub.AskTurnRec
import tech.dorvinix.dpp.talk.TalkFailure
import tech.dorvinix.dpp.talk.TalkState
import tech.dorvinix.dpp.talk.TalkViewModel
import tech.dorvinix.dpp.voice.MAX_PCM_BYTES
import tech.dorvinix.dpp.voice.PcmSource
import tech.dorvinix.dpp.voice.VoiceState
import tech.dorvinix.dpp.voice.WavEncoder
import tech.dorvinix.dpp.voice.record

/** Issue 10: asking the house, reporting a problem, dictation and links for a technician. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TalkTest {
    private val server = Stand.server()
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Puts back the shadow's default audio source after each test, so a Voice set by one test is
     * not carried into the next.
     */
    @After fun quietMic() = ShadowAudioRecord.clearSource()

    /**
     * Asks questions against the house's notes, saves an answer as a note, gets a gas warning, and
     * reaches the limit of 20 questions in one thread.
     */
    @Test
    fun askTheHouseAndSaveTheAnswer() {
        val email = app.signInWithProperty(server)
        app.tap("Память")
        app.tap("Важно знать")
        app.tap("Записать")
        app.type("Что важно знать", "Кран перекрытия воды")
        app.type("Подробности", "Под раковиной на кухне")
        app.tap("Записать")
        app.waitFor("Ваши записи про этот дом")
        // A note begun and left stays a draft of its own: it does not replace an answer saved later.
        app.tap("Записать")
        app.type("Что важно знать", "Счётчики")
        app.back()
        app.tap("Спросить")
        app.waitFor("Ваш вопрос")
        // Before anything is asked, no «no answer came» text is on screen.
        app.onAllNodes(hasText("Ответ не пришёл", substring = true)).assertCountEquals(0)
        app.ask("Когда меняли фильтр?")
        app.waitFor("В памяти дома об этом пока ничего не записано.")
        app.ask("Где кран перекрытия воды?")
        // The answer names its source by number, section and title, followed by the note's
        // details.
        app.waitFor("1. Важно знать · Кран перекрытия воды")
        app.waitFor("Под раковиной на кухне")
        app.tap("Сохранить в важное")
        // Saving the answer opens the note form with the question already filled in.
        app.waitFor("Записать в «Важно знать»")
        app.waitFor("Где кран перекрытия воды")
        app.tap("Записать")
        app.waitFor("Записано")
        app.ask("На кухне пахнет газом")
        // A gas smell gets a warning and an offer to call 112 instead of a plain answer.
        app.waitFor("Похоже на утечку газа")
        app.waitFor("Позвонить 112")
        app.tap("Задать новый вопрос")
        app.waitFor("Ваш вопрос")
        // A thread that has had all its 20 questions refuses the next one and says so.
        app.ask("Где кран перекрытия воды?")
        app.waitFor("Под раковиной на кухне")
        server.seed(email) {
            val thread = asks.values.last()
            // Pads the last thread in the store up to 20 turns, each copying the last answer;
            // ++turnSeq moves the store's turn counter forward.
            while (thread.turns.size < 20) thread.turns += AskTurnRec(++turnSeq, "Где кран?").also { it.answer = thread.turns.last().answer }
        }
        app.ask("Где кран?")
        app.waitFor("В этом разговоре уже 20 вопросов — начните новый.")
    }

    /**
     * Reports a problem, attaches a gallery photo, picks the device, rebuilds the summary, then
     * saves it as an incident, which closes the thread.
     */
    @Test
    fun reportAProblemWithAPhotoAndRecordIt() {
        app.signInWithProperty(server)
        app.newAsset("Котёл", "Котёл Baxi")
        app.tap("Главная")
        app.tap("Что-то сломалось?")
        app.waitFor("Что случилось")
        app.onAllNodes(hasText("Разговор заполнен", substring = true)).assertCountEquals(0)
        app.type("Что случилось", "Котёл не греет воду")
        app.tap("Отправить")
        app.waitFor("Ищу в памяти дома…")
        app.waitFor("О каком устройстве речь?")
        app.tap("Кадр")
        app.tap("Выбрать из галереи")
        // pick answers the gallery activity with this JPEG and skips any camera permission
        // request.
        app.pick(File(app.activity.cacheDir, "boiler.jpg").apply { writeBytes(picture("jpg")) })
        app.waitFor("Фото: 1")
        // Choosing the device from the offered list answers the question about which device is
        // meant.
        app.tap("Котёл Baxi")
        app.waitFor("Собрал, что известно про «Котёл Baxi».")
        app.tap("Собрать заново")
        app.waitFor("Устройство: Котёл Baxi")
        app.tap("Сохранить случай")
        app.waitFor("Записать случай")
        app.waitFor("Котёл не греет воду")
        app.type("Когда", "2024")
        app.tap("Записать случай")
        // After the incident is recorded, its notice suggests a link for the technician.
        app.waitFor("Мастеру пригодится ссылка")
        app.tap("Готово")
        app.waitFor("Разбор закрыт")
        app.waitFor("Подготовить для мастера")
    }

    /**
     * Dictation is refused while the microphone is denied, a voiced phrase is recognised once it
     * is allowed, and a silent recording is rejected.
     */
    @Test
    fun dictateAQuestion() {
        app.signInWithProperty(server)
        app.tap("Спросить")
        app.tap("Голос")
        app.answerMic(granted = false)
        // A denied permission gives the message about the phone's settings instead of starting a
        // recording.
        app.waitFor("Разрешите микрофон в настройках телефона.")
        val mic = Voice()
        ShadowAudioRecord.setSource(mic)
        app.tap("Голос")
        app.answerMic(granted = true)
        // While recording, the button reads «Стоп · » followed by the time left.
        app.waitFor("Стоп · ")
        // 48,000 bytes at 32,000 bytes a second is 1.5 s: the whole second of tone plus half a
        // second of quiet.
        app.waitUntil(15_000) { mic.fed >= 48_000 }
        app.onNode(hasText("Стоп · ", substring = true)).performClick()
        app.waitFor("голосовая запись")
        // The recognised text is shown as a voice recording of one phrase.
        app.waitFor("одна фраза")
        // Nothing but silence: the microphone's default stand-in gives zeros until the 30 s cap.
        ShadowAudioRecord.clearSource()
        app.tap("Голос")
        // The wait is 30 s, because a silent recording runs until its cap before being rejected.
        app.waitFor("Не разобрал, попробуйте ещё.", 30)
    }

    /**
     * Creates a share link for equipment, sends it through the chooser, revokes it, creates
     * another, and checks the address is never shown again after leaving the screen.
     */
    @Test
    fun shareACardWithATechnician() {
        app.signInWithProperty(server)
        app.newAsset("Котёл", "Котёл Baxi")
        app.tap("Материалы мастеру")
        app.waitFor("Что увидит мастер")
        app.tap("Отправить")
        val first = app.shownLink()
        app.waitFor("Отправьте мастеру: адрес показывается один раз.")
        app.tap("Поделиться")
        // «Поделиться» wraps an ACTION_SEND carrying the link text in a chooser.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(first, send.getStringExtra(Intent.EXTRA_TEXT))
        app.tap("Отозвать")
        // Revoking ends the earlier link, and the form allows a new one to be sent.
        app.waitFor("Прошлая ссылка отозвана")
        app.tap("Отправить")
        val second = app.shownLink()
        app.tap("К карточке")
        app.tap("Материалы мастеру")
        app.waitFor("Адрес показан при создании и больше не восстанавливается.")
        // Once the screen is reopened, the second address is nowhere on it.
        app.onAllNodes(hasText(second)).assertCountEquals(0)
        app.tap("Новая ссылка")
        // «Новая ссылка» gives an address that differs from the revoked one.
        assertNotEquals(second, app.shownLink())
    }

    /**
     * Checks the WAV header around 1000 bytes of PCM, how record stops at its cap, on a stop
     * request or on a failing read, and how the time left is counted.
     */
    @Test
    fun wavHeaderAndTheRecordingCap() {
        val wav = ByteBuffer.wrap(WavEncoder.wrap(ByteArray(1000) { 7 })).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(wav.array(), at, 4, Charsets.US_ASCII)
        // 1000 bytes of data plus a 44-byte header; the RIFF size of 1036 is the total minus the 8
        // bytes of the RIFF tag and size.
        assertEquals(1044, wav.capacity())
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        // The fmt chunk is 16 bytes long: 16,000 samples a second and a byte rate of 32,000, that
        // is 16,000 × 2 bytes; the data chunk holds the 1000 bytes.
        assertEquals(listOf(1036, 16, 16_000, 32_000, 1000), listOf(wav.getInt(4), wav.getInt(16), wav.getInt(24), wav.getInt(28), wav.getInt(40)))
        // Format 1 is PCM, with one channel, a block of 2 bytes and 16 bits per sample; the first
        // data byte sits at offset 44.
        assertEquals(listOf<Short>(1, 1, 2, 16), listOf(wav.getShort(20), wav.getShort(22), wav.getShort(32), wav.getShort(34)))
        assertEquals(7.toByte(), wav.get(44))

        // A microphone that never stops: the recording ends at 30 s, the last chunk trimmed.
        val endless = Source { it.size }
        // 960,000 bytes is 30 s at 32,000 bytes a second; every read fills its buffer, so only the
        // cap ends the recording.
        assertEquals(960_000, record(endless, MAX_PCM_BYTES, { true }, {}).size)
        assertTrue(endless.released)
        // With a cap of 5,000, the last chunk is cut so the total is exactly 5,000.
        assertEquals(5_000, record(Source { it.size }, 5_000, { true }, {}).size)
        // A stop before the first read gives nothing; a failing microphone is an IOException, released all the same.
        assertEquals(0, record(Source { it.size }, MAX_PCM_BYTES, { false }, {}).size)
        // A read returning −3 ends the recording with an IOException, and the source is still
        // released.
        val broken = Source { -3 }
        assertThrows(IOException::class.java) { record(broken, MAX_PCM_BYTES, { true }, {}) }
        assertTrue(broken.released)
        // secondsLeft rounds up to whole seconds: 0 or 1 byte leaves 30, 959,999 leaves 1, and
        // 960,000 leaves 0.
        assertEquals(listOf(30, 30, 1, 0), listOf(0, 1, 959_999, 960_000).map { VoiceState(bytes = it).secondsLeft })
    }

    /**
     * Checks which composer actions TalkState allows in each state.
     */
    @Test
    fun talkStateGatesTheComposer() {
        val problem = Wire.Problem(
            id = "p", propertyId = "h", pending = false, full = false, closed = false, materials = emptyList(),
            retry = true, assetId = null, retryAfterMs = null, summary = null, incidentId = null,
        )
        val open = TalkState(draft = "течёт", problemId = "p", problem = problem)
        // An open problem with text typed allows sending, attaching and rebuilding.
        assertTrue(open.canSend && open.canAttach && open.canRebuild)
        // Blank text, a message still being sent, or a problem still pending each block sending;
        // attaching needs a problem id.
        assertFalse(open.copy(draft = "  ").canSend)
        assertFalse(open.copy(sending = "течёт").canSend)
        assertFalse(open.copy(problem = problem.copy(pending = true)).canSend)
        assertFalse(open.copy(problemId = null).canAttach)
        val closed = open.copy(problem = problem.copy(closed = true, incidentId = "i"))
        // A closed problem with an incident is finished, and every action is off.
        assertTrue(closed.finished)
        assertFalse(closed.canSend || closed.canAttach || closed.canRebuild)
        val waiting = open.copy(failure = TalkFailure("Слишком часто", "течёт", true, waitSeconds = 3))
        // A failure with seconds still to wait blocks both retrying and sending; at zero seconds,
        // retrying is allowed.
        assertFalse(waiting.canRetry || waiting.canSend)
        assertTrue(waiting.copy(failure = waiting.failure!!.copy(waitSeconds = 0)).canRetry)
        // A stale refresh blocks recording.
        assertTrue(open.copy(refreshStale = true).recordBlocked)
    }

    /**
     * Checks that dictated text is appended to the draft, that a final refusal leaves the draft in
     * place, and that a refusal that can be retried moves the question into the failure.
     */
    @Test
    fun composerKeepsWhatWasSaidAndTyped() {
        var refusal = ApiFailure(ErrorCode.Invalid, 422, "Вопрос не принят")
        var asked = 0
        // Every call other than startAsk goes to the proxy from nothingElse and throws.
        val client = object : DppClient by nothingElse() {
            override suspend fun startAsk(propertyId: String, question: String, assetId: String?): AskAccepted {
                asked++
                throw refusal
            }
        }
        val talk = TalkViewModel(client, Surface.Ask, "h", null)
        talk.dictated("где кран")
        talk.dictated("перекрытия")
        // Each dictated piece is added after a space.
        assertEquals("где кран перекрытия", talk.state.value.draft)
        talk.send()
        app.waitForIdle()
        // The 422 refusal is final: the draft stays in the composer and retrying is not offered.
        assertEquals("где кран перекрытия", talk.state.value.draft)
        assertFalse(talk.state.value.canRetry)
        // A refusal that can be retried keeps the question staged, not in the composer.
        refusal = ApiFailure(ErrorCode.Unknown, 503, "Сервер занят")
        talk.send()
        app.waitForIdle()
        assertEquals("", talk.state.value.draft)
        assertEquals("где кран перекрытия", talk.state.value.failure!!.question)
        talk.retry()
        app.waitForIdle()
        // Three asks: the two sends and the retry.
        assertEquals(3, asked)
    }

    /**
     * Checks what ShareViewModel sends: the blocks picked, a blank question as null, a field error
     * shown, and a 409 conflict that reloads the form.
     */
    @Test
    fun shareFormSendsWhatIsPicked() {
        val sent = mutableListOf<Triple<List<String>, String?, Int>>()
        var refusal: ApiFailure? = null
        val client = object : DppClient by nothingElse() {
            // Works is checked but empty, notes and reminders start unchecked, and the lifetime of
            // 7 days is preselected.
            override suspend fun shareForm(propertyId: String, scope: ShareScope, scopeId: String) = Wire.ShareForm(
                listOf(block("asset", true), block("works", true, empty = true), block("notes", false), block("reminders", false)),
                listOf(Option("7", "Неделю"), Option("30", "Месяц")), 7,
            )

            override suspend fun createShare(
                propertyId: String, scope: ShareScope, scopeId: String, blocks: List<String>, question: String?, ttlDays: Int, replace: String?,
            ): Wire.ShareCreated {
                // Every attempt is recorded before the refusal, if one is set, is thrown.
                sent += Triple(blocks, question, ttlDays)
                refusal?.let { throw it }
                return Wire.ShareCreated(
                    Wire.Share("g", "asset", "live", "Ссылка", "", OffsetDateTime.now(), "завтра", blocks, question, ttlDays), "http://s/1",
                )
            }
        }
        val share = ShareViewModel(client, {}, "h", ShareScope.Asset, UUID.randomUUID().toString())
        app.waitForIdle()
        share.toggle("reminders")
        // A block that is not in the form is ignored.
        share.toggle("ghost")
        share.editQuestion("   ")
        refusal = ApiFailure(ErrorCode.Invalid, 422, "Проверьте", fields = mapOf("share_blocks" to "Отметьте, что увидит мастер"))
        share.submit()
        app.waitForIdle()
        // The empty works block is left out although it is checked, the blank question is sent as
        // null, and the lifetime is 7.
        assertEquals(Triple(listOf("asset", "reminders"), null, 7), sent.last())
        assertEquals("Отметьте, что увидит мастер", share.state.value.errors["share_blocks"])
        assertNull(share.state.value.notice)
        // A link opened elsewhere meanwhile: the form is read again and says so.
        refusal = ApiFailure(ErrorCode.Conflict, 409, "Ссылка уже открыта", detail = "Отзовите прошлую ссылку.")
        share.submit()
        app.waitForIdle()
        // The conflict's detail becomes the notice, and the form read again puts the blocks back
        // to the checked, non-empty asset alone.
        assertEquals("Отзовите прошлую ссылку.", share.state.value.notice)
        assertEquals(setOf("asset"), share.state.value.fields.blocks)
        refusal = null
        share.editQuestion("Почему гудит?")
        share.submit()
        app.waitForIdle()
        assertEquals(Triple(listOf("asset"), "Почему гудит?", 7), sent.last())
        // A successful send turns the page into Issued, carrying the returned URL.
        assertEquals("http://s/1", ((share.page.value as Load.Ready).value as SharePage.Issued).url)
    }
}

/**
 * The block's value is passed to ShareBlockChoice in both of its first two positions.
 */
private fun block(value: String, checked: Boolean, empty: Boolean = false) = ShareBlockChoice(value, value, "", empty, checked)

/** A client that answers nothing; a test overrides the calls it expects. */
private fun nothingElse(): DppClient = Proxy.newProxyInstance(DppClient::class.java.classLoader, arrayOf(DppClient::class.java)) { _, m, _ ->
    throw UnsupportedOperationException(m.name)
} as DppClient

/** A microphone whose reads [answer] the buffer. */
private class Source(val answer: (ByteArray) -> Int) : PcmSource {
    /**
     * Set by release, so a test can check that record released the source even after a failure.
     */
    var released = false
    override fun start() {}
    /**
     * Returns whatever the given function answers for the buffer: its full size, a negative error,
     * and so on.
     */
    override fun read(buffer: ByteArray) = answer(buffer)
    override fun release() { released = true }
}

/** Types a question into the composer and sends it. */
private fun AppRule.ask(question: String) {
    // The question is typed into the field labelled «Ваш вопрос», then sent.
    type("Ваш вопрос", question)
    tap("Отправить")
}

/** Adds an equipment card by hand from the Add tab; lands on the card. */
private fun AppRule.newAsset(kind: String, title: String) {
    // Ends once the new card shows «Материалы мастеру».
    tap("Добавить")
    tap("Завести оборудование вручную")
    type("Вид оборудования", kind)
    type("Название", title)
    tap("Сохранить")
    waitFor("Материалы мастеру")
}

/** The technician's address the share screen shows. */
private fun AppRule.shownLink(): String =
    waitFor("/s/").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

/** Answers the system's permission dialog for the microphone, as the person would. */
private fun AppRule.answerMic(granted: Boolean) {
    // Empties the queue of activities started for a result and answers the last permission
    // request; the assertion requires that only RECORD_AUDIO was asked for.
    waitForIdle()
    val shadow = shadowOf(activity)
    val asked = generateSequence { shadow.nextStartedActivityForResult }
        .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
    val names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), names.toList())
    // The grant is made on the application's shadow before the result arrives, so a permission
    // check made after the answer sees it.
    if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val answer = Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    // The result is delivered on the UI thread, as the real dialog would deliver it.
    runOnUiThread { shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer) }
    waitForIdle()
}

/** Answers the photo picker the screen opened with [photo]; the camera's permission dialog is passed over. */
private fun AppRule.pick(photo: File) {
    waitForIdle()
    val shadow = shadowOf(activity)
    // Any camera permission request in the queue is used up and passed over; the last request of
    // any other kind is taken as the picker.
    val picker = generateSequence { shadow.nextStartedActivityForResult }
        .last { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
    runOnUiThread { shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
    waitForIdle()
}

/** A voice into the microphone, in real time: one second of a loud tone, then quiet. */
private class Voice : ShadowAudioRecord.AudioRecordSource {
    /**
     * Written on the recording thread and read by the test's wait, hence volatile.
     */
    @Volatile var fed = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Sleeping sizeInBytes / 32 ms paces the feed at 32 bytes a millisecond, which is 32,000
        // bytes a second, or real time for 16 kHz 16-bit mono.
        Thread.sleep(sizeInBytes / 32L)
        for (i in 0 until sizeInBytes / 2) {
            // fed counts bytes, so fed / 2 is the number of samples already fed, and n is this
            // sample's index overall.
            val n = fed / 2 + i
            // A 220 Hz tone with amplitude 12,000 plays for the first 16,000 samples, one second,
            // and then stays at zero.
            val s = if (n < 16_000) (12_000 * sin(2 * PI * 220 * n / 16_000)).toInt() else 0
            // Each 16-bit sample is written little-endian: the low byte first, then the high byte.
            audioData[offsetInBytes + 2 * i] = s.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
        }
        fed += sizeInBytes
        // Every read fills the whole requested size.
        return sizeInBytes
    }
}
