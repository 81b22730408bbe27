/*
 * Opens the phone microphone as a 16 kHz, 16-bit mono PcmSource. start checks the permission,
 * sizes and creates an AudioRecord, then begins recording. read passes straight through to it, and
 * release stops and frees it. read returns -1 before a successful start or after release, and
 * record turns that into an IOException.
 */
package tech.dorvinix.dpp.voice

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.IOException

/** Микрофон телефона через AudioRecord. Запрос разрешения звать до start - сами не умеем. */
class MicSource(private val context: Context) : PcmSource {
    private var record: AudioRecord? = null

    @SuppressLint("MissingPermission") // разрешение проверяется в начале start
    override fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) throw IOException("нет разрешения на микрофон")

        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the device cannot record this
        // format.
        if (min <= 0) throw IOException("микрофон не поддерживает 16 кГц")

        val instance = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, CHUNK_BYTES),
        )
        // The instance is stored before the state check, so release in record's finally still
        // frees an AudioRecord that failed to initialise.
        record = instance
        if (instance.state != AudioRecord.STATE_INITIALIZED) throw IOException("микрофон занят")
        instance.startRecording()
    }

    override fun read(buffer: ByteArray): Int =
        record?.read(buffer, 0, buffer.size) ?: -1

    override fun release() {
        record?.apply {
            /**
             * stop is skipped when recording never began, for example after start threw at the
             * state check.
             */
            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            release()
        }
        record = null
    }
}
