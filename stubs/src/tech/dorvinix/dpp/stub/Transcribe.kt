// Stand-in for the server's speech-to-text. HONEST NOTE: this is not speech recognition — no
// package available to this stand-in recognises Russian speech, so the "transcript" is computed from
// the recording itself: it checks the WAV (16 kHz mono 16-bit PCM, as the app records), measures it
// in 20 ms frames, and describes what it heard in words (how long, how many phrases, how loud),
// e.g. «голосовая запись 2,4 с: две фразы, средняя громкость». A silent recording gives an empty
// text (the app then shows «Не разобрал, попробуйте ещё.»); a malformed or empty one is a 422 the app
// shows; an unknown surface is a 422 on `surface`.
package tech.dorvinix.dpp.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Transcript

private val surfaces = setOf("ask", "problem", "work", "incident", "note", "search")
private const val RATE = 16_000
private const val FRAME = RATE / 50 // 20 ms
/** Frames quieter than this RMS (about −42 dBFS) count as silence. */
private const val SILENCE_RMS = 260.0
/** A pause this long (in frames) splits phrases. */
private const val PAUSE_FRAMES = 15
private const val MAX_SECONDS = 60

private fun badAudio(detail: String): Nothing =
    throw Fail(422, Error.Code.invalid, "Запись не разобрать", detail = detail, fields = mapOf("audio" to detail))

/** The PCM samples of a 16 kHz mono 16-bit WAV; a 422 for anything else. */
private fun pcmOf(wav: ByteArray): ShortArray {
    if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE")
        badAudio("Это не запись WAV — запишите голос ещё раз.")
    val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var pos = 12
    var format: Triple<Int, Int, Int>? = null
    while (pos + 8 <= wav.size) {
        val id = String(wav, pos, 4, Charsets.US_ASCII)
        val size = b.getInt(pos + 4).toLong().coerceIn(0, (wav.size - pos - 8).toLong()).toInt()
        val start = pos + 8
        when (id) {
            "fmt " -> if (size >= 16) format = Triple(b.getShort(start + 2).toInt(), b.getInt(start + 4), b.getShort(start + 14).toInt())
                .also { if (b.getShort(start).toInt() != 1) badAudio("Запись сжата — нужна несжатая WAV (PCM).") }
            "data" -> {
                val (channels, rate, bits) = format ?: badAudio("В записи нет описания формата.")
                if (channels != 1 || rate != RATE || bits != 16) badAudio("Нужна запись 16 кГц, моно, 16 бит — а пришла $rate Гц, каналов: $channels, бит: $bits.")
                if (size < 2) badAudio("Запись пустая — нажмите «Голос» и говорите.")
                return ShortArray(size / 2) { b.getShort(start + it * 2) }
            }
        }
        pos = start + size + (size and 1)
    }
    badAudio("В записи нет звука — нажмите «Голос» и говорите.")
}

private val counts = listOf("", "одна фраза", "две фразы", "три фразы", "четыре фразы")

/** What the recording holds, in words; empty when it is silence. */
fun describeSpeech(pcm: ShortArray): String {
    val frames = pcm.size / FRAME
    if (frames == 0) return ""
    val rms = DoubleArray(frames) { f ->
        var sum = 0.0
        for (i in f * FRAME until (f + 1) * FRAME) sum += pcm[i].toDouble() * pcm[i]
        sqrt(sum / FRAME)
    }
    val voiced = rms.map { it >= SILENCE_RMS }
    if (voiced.count { it } < 5) return "" // under 0.1 s of sound: silence or a click
    // Phrases: runs of sound separated by pauses of at least 300 ms.
    var phrases = 0
    var quiet = PAUSE_FRAMES
    for (v in voiced) {
        if (v) { if (quiet >= PAUSE_FRAMES) phrases++; quiet = 0 } else quiet++
    }
    val seconds = pcm.size.toDouble() / RATE
    val loud = rms.filterIndexed { i, _ -> voiced[i] }.average()
    val db = 20 * log10(loud / 32768.0)
    val level = when {
        db > -14 -> "громко"
        db > -26 -> "средняя громкость"
        else -> "тихо"
    }
    val phraseText = counts.getOrNull(phrases) ?: "фраз: $phrases"
    return "голосовая запись %.1f с: %s, %s".format(java.util.Locale.forLanguageTag("ru"), seconds, phraseText, level)
}

fun Routes.transcribe() {
    post("properties/{p}/transcribe") {
        property
        val surface = query["surface"].orEmpty()
        if (surface !in surfaces) throw Fail(422, Error.Code.invalid, "Голос здесь недоступен",
            detail = "Голос здесь пока недоступен — напечатайте запрос", fields = mapOf("surface" to "Голос здесь пока недоступен"))
        val pcm = pcmOf(body)
        if (pcm.size > RATE * MAX_SECONDS) badAudio("Запись длиннее $MAX_SECONDS секунд — скажите короче.")
        ok(Transcript(describeSpeech(pcm)))
    }
}
