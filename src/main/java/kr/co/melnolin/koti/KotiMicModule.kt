/*
 * Records microphone audio to a file in the app cache for a React Native bridge, and reports a
 * live loudness level in decibels. start first tries raw 16-bit mono PCM through AudioRecord,
 * streamed to a WAV file by a background PcmWriter thread. If that fails, it falls back to a
 * compressed MediaRecorder file. All recorder fields are changed only under the gate lock, and any
 * earlier session is released first. stop returns the file URI, while level reads either the PCM
 * writer's last RMS value or MediaRecorder's peak amplitude.
 */
package kr.co.melnolin.koti

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.log10
import kotlin.math.sqrt

class KotiMicModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * One MediaRecorder configuration to try; a null sampleRate or bitRate leaves the encoder
   * default in place.
   */
  private data class MediaAttempt(
    val extension: String,
    val format: Int,
    val encoder: Int,
    val sampleRate: Int?,
    val bitRate: Int?,
  )

  /**
   * Lock around every change to audioRecord, mediaRecorder, writer, thread and file, so start and
   * stop cannot interleave.
   */
  private val gate = Any()
  /**
   * Shared with the writer thread, which stores the latest level; start, stop and level read or
   * reset it from other threads.
   */
  private val levels = LevelBox()
  private var audioRecord: AudioRecord? = null
  private var mediaRecorder: MediaRecorder? = null
  private var writer: PcmWriter? = null
  private var thread: Thread? = null
  private var file: File? = null

  override fun getName(): String = NAME

  @ReactMethod
  fun start(promise: Promise) {
    val context = reactApplicationContext.applicationContext
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("ERR_MIC", "RECORD_AUDIO permission has not been granted")
      return
    }

    // Collects the reason for each failed backend, so the rejection shows why both PCM and
    // MediaRecorder failed.
    val failures = mutableListOf<String>()
    synchronized(gate) {
      // Tears down any session still running, so repeated start calls never leave two recorders
      // holding the microphone.
      releaseLocked()
      relaxRoute(context)
      try {
        startPcmLocked(context)
        promise.resolve(fileUri())
        return
      } catch (exc: Exception) {
        failures += "pcm ${exc.javaClass.simpleName}: ${exc.message}"
        // Clears any half-set fields before the MediaRecorder fallback.
        releaseLocked()
      }
      try {
        startMediaLocked(context)
        promise.resolve(fileUri())
        return
      } catch (exc: Exception) {
        failures += "media ${exc.javaClass.simpleName}: ${exc.message}"
        releaseLocked()
      }
    }
    promise.reject("ERR_MIC", failures.joinToString(" | "))
  }

  @ReactMethod
  fun stop(promise: Promise) {
    val uri =
      synchronized(gate) {
        // Captured before releaseLocked, which sets file to null; when nothing is recording the
        // promise resolves with null.
        val out = file
        releaseLocked()
        out?.let { "file://${it.absolutePath}" }
      }
    promise.resolve(uri)
  }

  @ReactMethod
  fun level(promise: Promise) {
    // AudioRecord owns the sample stream; MediaRecorder exposes amplitude polling.
    val recorder = mediaRecorder
    // Polled only in MediaRecorder mode; in PCM mode the writer thread keeps levels.db current.
    if (recorder != null && audioRecord == null) {
      try {
        val amplitude = recorder.maxAmplitude
        levels.db =
          if (amplitude <= 0) {
            -160.0
          } else {
            // Peak relative to 16-bit full scale: 32767 gives 0 dB and 3277 gives about -20 dB;
            // -160 stands for silence.
            20.0 * log10(amplitude / 32767.0)
          }
      } catch (_: Exception) {
        levels.db = -160.0
      }
    }
    promise.resolve(levels.db)
  }

  private fun startPcmLocked(context: Context) {
    val sources = intArrayOf(
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      MediaRecorder.AudioSource.MIC,
      MediaRecorder.AudioSource.DEFAULT,
      MediaRecorder.AudioSource.CAMCORDER,
    )
    // The rate loop is outside the source loop, so 16000 Hz is tried with all four sources before
    // 44100 Hz, giving up to 12 attempts.
    val rates = intArrayOf(16000, 44100, 8000)
    var lastError = "AudioRecord was not created"
    for (rate in rates) {
      for (source in sources) {
        val record = openRecord(source, rate)
        if (record == null) {
          lastError = "AudioRecord source $source rate $rate was not initialized"
          continue
        }
        // Each attempt gets its own random name, and the file is deleted if that attempt fails.
        val out = File(context.cacheDir, "koti-mic-${UUID.randomUUID()}.wav")
        var stream: FileOutputStream? = null
        try {
          stream = FileOutputStream(out)
          // Falls back to the requested rate if the record reports a non-positive rate, so the
          // header never declares 0 Hz.
          val actualRate = record.sampleRate.takeIf { it > 0 } ?: rate
          // Writes a 44-byte header with data size 0; PcmWriter.closeStream later patches in the
          // real sizes.
          stream.write(wavHeader(actualRate, 0))
          record.startRecording()
          if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            throw IllegalStateException("AudioRecord did not start")
          }
          val nextWriter = PcmWriter(record, stream, out, levels)
          val nextThread = Thread(nextWriter, "koti-mic")
          // Fields are set before the thread starts, so releaseLocked can always find and stop
          // this writer.
          audioRecord = record
          writer = nextWriter
          thread = nextThread
          file = out
          nextThread.start()
          return
        } catch (exc: Exception) {
          lastError = "${exc.javaClass.simpleName}: ${exc.message}"
          try {
            stream?.close()
          } catch (_: Exception) {
          }
          try {
            record.release()
          } catch (_: Exception) {
          }
          out.delete()
        }
      }
    }
    throw IllegalStateException(lastError)
  }

  private fun startMediaLocked(context: Context) {
    val attempts = arrayOf(
      MediaAttempt(
        "m4a",
        MediaRecorder.OutputFormat.MPEG_4,
        MediaRecorder.AudioEncoder.AAC,
        44100,
        96000,
      ),
      MediaAttempt(
        "3gp",
        MediaRecorder.OutputFormat.THREE_GPP,
        MediaRecorder.AudioEncoder.AMR_NB,
        null,
        null,
      ),
    )
    var lastError = "MediaRecorder was not created"
    for (attempt in attempts) {
      // Each format gets its own file, named with that format's extension.
      val out = File(context.cacheDir, "koti-mic-${UUID.randomUUID()}.${attempt.extension}")
      val recorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(context)
        } else {
          @Suppress("DEPRECATION")
          MediaRecorder()
        }
      try {
        // MediaRecorder needs this order: source, then output format, then encoder settings and
        // output file, then prepare, then start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(attempt.format)
        recorder.setAudioEncoder(attempt.encoder)
        attempt.sampleRate?.let { recorder.setAudioSamplingRate(it) }
        recorder.setAudioChannels(1)
        attempt.bitRate?.let { recorder.setAudioEncodingBitRate(it) }
        recorder.setOutputFile(out.absolutePath)
        recorder.prepare()
        recorder.start()
        mediaRecorder = recorder
        file = out
        return
      } catch (exc: Exception) {
        lastError = "${exc.javaClass.simpleName}: ${exc.message}"
        try {
          recorder.release()
        } catch (_: Exception) {
        }
        out.delete()
      }
    }
    throw IllegalStateException(lastError)
  }

  private fun openRecord(source: Int, sampleRate: Int): AudioRecord? {
    val min =
      AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    // getMinBufferSize returns a negative error code for unsupported rate and format pairs.
    if (min <= 0) return null
    return try {
      val format =
        AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      @SuppressLint("MissingPermission")
      val record =
        AudioRecord.Builder()
          .setAudioSource(source)
          .setAudioFormat(format)
          .setBufferSizeInBytes(min * 2)
          .build()
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        record.release()
        null
      } else {
        record
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun releaseLocked() {
    // Tells the writer loop to exit, and stop() lets its blocked read return.
    writer?.running = false
    val activeRecord = audioRecord
    audioRecord = null
    try {
      activeRecord?.stop()
    } catch (_: Exception) {
    }
    val activeThread = thread
    thread = null
    // Skips the join if it runs on the writer thread, since a thread cannot wait for itself.
    if (activeThread != null && activeThread !== Thread.currentThread()) {
      try {
        // Waits at most 1.5 s, so stop cannot hang on a stuck read.
        activeThread.join(1500)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
    // Closing here after the join lets the writer finish its last write; the closed flag makes a
    // second call from the writer's finally do nothing.
    writer?.closeStream()
    writer = null
    try {
      // Released only after the writer thread is done reading from it.
      activeRecord?.release()
    } catch (_: Exception) {
    }

    val recorder = mediaRecorder
    mediaRecorder = null
    if (recorder != null) {
      try {
        recorder.stop()
      } catch (_: Exception) {
      }
      try {
        recorder.release()
      } catch (_: Exception) {
      }
    }
    file = null
    // Resets the level so callers see silence once nothing is recording.
    levels.db = -160.0
  }

  private fun fileUri(): String? = file?.let { "file://${it.absolutePath}" }

  private fun relaxRoute(context: Context) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager.mode = AudioManager.MODE_NORMAL
  }

  private class LevelBox {
    @Volatile var db = -160.0
  }

  /**
   * Runs on its own thread, copying PCM reads to the WAV stream while counting bytes and updating
   * the level after each buffer.
   */
  private class PcmWriter(
    private val record: AudioRecord,
    private val stream: FileOutputStream,
    private val file: File,
    private val levels: LevelBox,
  ) : Runnable {
    @Volatile var running = true
    private val closeGate = Any()
    private var closed = false
    /**
     * Written only by the writer loop; closeStream reads it to fill in the header sizes.
     */
    private var dataBytes = 0

    override fun run() {
      val buffer = ByteArray(4096)
      try {
        while (running) {
          val count = record.read(buffer, 0, buffer.size)
          when {
            count > 0 -> {
              stream.write(buffer, 0, count)
              dataBytes += count
              levels.db = rmsDb(buffer, count)
            }
            // A negative count is an AudioRecord error code and ends the loop; a zero count simply
            // reads again.
            count < 0 -> break
          }
        }
      } catch (_: Exception) {
      } finally {
        closeStream()
      }
    }

    fun closeStream() {
      synchronized(closeGate) {
        // The writer's finally block and releaseLocked can both call this, but the stream is
        // closed and the header patched only once.
        if (closed) return
        closed = true
        try {
          stream.flush()
          stream.close()
        } catch (_: Exception) {
        }
        patchWav(file, dataBytes)
      }
    }
  }

  companion object {
    const val NAME = "KotiMic"

    private fun wavHeader(sampleRate: Int, dataSize: Int): ByteArray {
      val channels = 1
      val bits = 16
      // Bytes per second; at 16000 Hz mono 16-bit this is 32000.
      val byteRate = sampleRate * channels * bits / 8
      return ByteBuffer.allocate(44)
        .order(ByteOrder.LITTLE_ENDIAN)
        .apply {
          put("RIFF".toByteArray(Charsets.US_ASCII))
          // RIFF chunk size is the file size minus 8: the 36 remaining header bytes plus the data.
          putInt(36 + dataSize)
          put("WAVE".toByteArray(Charsets.US_ASCII))
          put("fmt ".toByteArray(Charsets.US_ASCII))
          putInt(16)
          putShort(1)
          putShort(channels.toShort())
          putInt(sampleRate)
          putInt(byteRate)
          putShort((channels * bits / 8).toShort())
          putShort(bits.toShort())
          put("data".toByteArray(Charsets.US_ASCII))
          putInt(dataSize)
        }
        .array()
    }

    private fun patchWav(file: File, dataSize: Int) {
      RandomAccessFile(file, "rw").use { out ->
        out.seek(4)
        // Offset 4 holds the RIFF size and offset 40 the data size; 32000 data bytes give 32036
        // and 32000.
        out.write(littleInt(36 + dataSize))
        out.seek(40)
        out.write(littleInt(dataSize))
      }
    }

    private fun littleInt(value: Int) =
      byteArrayOf(
        (value and 0xff).toByte(),
        ((value shr 8) and 0xff).toByte(),
        ((value shr 16) and 0xff).toByte(),
        ((value shr 24) and 0xff).toByte(),
      )

    private fun rmsDb(buffer: ByteArray, length: Int): Double {
      var sum = 0.0
      var samples = 0
      var index = 0
      // Reads little-endian 16-bit pairs; an odd trailing byte is ignored.
      while (index + 1 < length) {
        val sample =
          (buffer[index].toInt() and 0xff or (buffer[index + 1].toInt() shl 8)).toShort().toDouble()
        sum += sample * sample
        samples += 1
        index += 2
      }
      if (samples == 0) return -160.0
      val rms = sqrt(sum / samples)
      // Full-scale RMS: samples that all equal 3277 give rms 3277, or about -20 dB; an RMS under 1
      // reports -160.
      return if (rms < 1.0) -160.0 else 20.0 * log10(rms / 32767.0)
    }
  }
}
