/*
 * Robolectric tests drive the KotiMic module through a launched app. micModule fetches it, settle
 * captures how each promise settled, and playIntoMic feeds raw PCM into the shadow microphone. The
 * first test records through AudioRecord into a WAV file and checks level, stop and the header
 * bytes. The other tests make AudioRecord's minimum buffer size an error, so start is expected
 * either to fall back to MediaRecorder or to reject when that fails too.
 */
package kr.co.melnolin.koti

import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class KotiMicModuleTest {
  @Test
  fun recordsToneToWavThroughRunningApp() {
    val tone = ByteBuffer.allocate(3 * 4096).order(ByteOrder.LITTLE_ENDIAN)
    // position counts bytes, so each 20-byte half period is 10 samples. The result is a square
    // wave that flips between +3277 and -3277 every 10 samples, 6144 samples in all.
    while (tone.hasRemaining()) tone.putShort(if (tone.position() % 40 < 20) 3277 else -3277)
    val played = playIntoMic(tone.array())
    val mic = micModule()

    val uri = settle(mic::start).value as String
    assertTrue(uri, uri.matches(Regex("file://.*/cache/koti-mic-.*\\.wav")))
    // Blocks until the source has been read past its end, or for at most 10 s, so the whole tone
    // has been taken in before level is asked.
    waitFor(played)
    // 3277 is about a tenth of full scale: 20·log10(3277/32767) ≈ -20.0, which is within the 0.1
    // tolerance.
    assertEquals(-20.0, settle(mic::level).value as Double, 0.1)
    assertEquals(uri, settle(mic::stop).value)

    val header = ByteBuffer.wrap(File(uri.removePrefix("file://")).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // A standard 44-byte WAV header precedes the 12288 PCM bytes. The RIFF size at offset 4 is the
    // total minus 8, which is 36 + data. The sample rate sits at offset 24 and the data size at
    // offset 40.
    assertEquals(44 + tone.capacity(), header.capacity())
    assertEquals(36 + tone.capacity(), header.getInt(4))
    assertEquals(16000, header.getInt(24))
    assertEquals(tone.capacity(), header.getInt(40))
    // After stop, level reads the -160.0 floor, and a second stop resolves null rather than
    // rejecting.
    assertEquals(-160.0, settle(mic::level).value)
    assertNull(settle(mic::stop).value)
  }

  @Test
  fun rejectsWithoutPermission() {
    assertEquals("ERR_MIC", settle(micModule(granted = false)::start).code)
  }

  @Test
  @Config(shadows = [NoAudioRecord::class, LoudMediaRecorder::class])
  fun fallsBackToMediaRecorder() {
    val mic = micModule()
    val uri = settle(mic::start).value as String
    assertTrue(uri, uri.endsWith(".m4a"))
    // The recorder is private, so reflection reaches it, and its shadow shows the settings start
    // gave it.
    val field = KotiMicModule::class.java.getDeclaredField("mediaRecorder")
    field.isAccessible = true
    val recorder = shadowOf(field.get(mic) as MediaRecorder)
    assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.outputFormat)
    assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
    assertEquals(44100, recorder.audioSamplingRate)
    assertEquals(1, recorder.audioChannels)
    assertEquals(96000, recorder.audioEncodingBitRate)
    assertEquals(uri, "file://" + recorder.outputPath)
    // LoudMediaRecorder reports a maximum amplitude of 3277, so the same -20 dB is expected as on
    // the PCM path.
    assertEquals(-20.0, settle(mic::level).value as Double, 0.1)
  }

  @Test
  @Config(shadows = [NoAudioRecord::class, FailingMediaRecorder::class])
  fun rejectsWithBothFailuresWhenNothingRecords() {
    val result = settle(micModule()::start)
    assertEquals("ERR_MIC", result.code)
    // The message has to carry both failures: the pcm one first, then after " | " the media one,
    // ending in the prepare failure thrown below.
    assertTrue(result.message!!, result.message!!.matches(Regex("pcm .* \\| media .*prepare failed")))
  }

  @Implements(AudioRecord::class)
  class NoAudioRecord {
    companion object {
      @JvmStatic
      @Implementation
      fun getMinBufferSize(sampleRate: Int, channelConfig: Int, audioFormat: Int) = AudioRecord.ERROR
    }
  }

  @Implements(MediaRecorder::class)
  class LoudMediaRecorder : ShadowMediaRecorder() {
    @Implementation fun getMaxAmplitude() = 3277
  }

  @Implements(MediaRecorder::class)
  class FailingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Throws on prepare so the MediaRecorder path fails as well.
     */
    @Implementation override fun prepare(): Unit = throw IOException("prepare failed")
  }
}
