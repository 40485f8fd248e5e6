package com.drarevo.app.util

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Records audio from the microphone in WAV format (16kHz, 16-bit, mono).
 */
class VoiceRecorder(private val context: Context) {

    private var audioRecord: AudioRecord? = null
    @Volatile private var isRecording = false
    private var recordingThread: Thread? = null
    private val recordedChunks = mutableListOf<ByteArray>()

    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Starts recording audio.
     */
    fun startRecording(): Boolean {
        // ERROR_BAD_VALUE means the device rejects this rate, channel and encoding combination.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) return false

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )

        // The constructor can return a recorder that is not initialized, for example without
        // microphone permission.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord?.release()
            audioRecord = null
            return false
        }

        audioRecord?.startRecording()
        isRecording = true
        recordedChunks.clear()

        // Background audio recording thread
        recordingThread = thread {
            val buffer = ByteArray(bufferSize)
            // Runs until stopRecording or cancelRecording clears isRecording; a zero or negative
            // read adds nothing.
            while (isRecording) {
                val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                if (read > 0) {
                    // copyOf(read) because the same buffer is overwritten by the next read.
                    recordedChunks.add(buffer.copyOf(read))
                }
            }
        }

        return true
    }

    /**
     * Stops recording and returns the WAV file.
     */
    fun stopRecording(): File? {
        isRecording = false
        // The recording thread adds its last chunk and ends before the chunks are read.
        recordingThread?.join()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null

        // Null when no bytes were captured, such as stopping before the first read returned.
        if (recordedChunks.isEmpty()) return null

        // Convert the PCM data to WAV
        val pcmData = recordedChunks.flatMap { it.toList() }.toByteArray()
        val wavFile = File(context.cacheDir, "recording_${System.currentTimeMillis()}.wav")
        wavFile.outputStream().use { fos ->
            fos.write(pcmToWav(pcmData))
        }

        return wavFile
    }

    /**
     * Cancels recording without saving a file.
     */
    fun cancelRecording() {
        isRecording = false
        recordingThread?.join()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        recordedChunks.clear()
    }

    /**
     * Converts PCM data to WAV format.
     */
    private fun pcmToWav(pcmData: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)

        // RIFF header
        header.put("RIFF".toByteArray())
        // RIFF size counts everything after its first 8 bytes: 36 more header bytes plus data, so
        // one second of audio gives 32000 + 36 = 32036.
        header.putInt(pcmData.size + 36)  // file size - 8
        header.put("WAVE".toByteArray())

        // fmt sub-chunk
        header.put("fmt ".toByteArray())
        header.putInt(16)                    // sub-chunk size
        header.putShort(1)                   // PCM format
        header.putShort(1)                   // mono
        header.putInt(sampleRate)            // sample rate
        // Byte rate is rate × channels × bits / 8: 16000 × 1 × 16 / 8 = 32000.
        header.putInt(sampleRate * 1 * 16 / 8) // bytes per second
        // Block align is channels × bytes per sample: 1 × 2 = 2.
        header.putShort(2)                   // align
        header.putShort(16)                  // bits per sample

        // data sub-chunk
        header.put("data".toByteArray())
        header.putInt(pcmData.size)

        // The 44-byte header is followed directly by the raw little-endian PCM samples.
        return header.array() + pcmData
    }
}
