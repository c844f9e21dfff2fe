package kr.co.melnolin.koti

import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start example: launches the app, plays the 16-bit mono WAV named by -Dmic into the
 * microphone and calls KotiMic's start, level and stop as the app's JavaScript would.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val bytes = File(System.getProperty("mic")).readBytes()
    val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var at = 12
    while (String(bytes, at, 4, Charsets.US_ASCII) != "data") at += 8 + wav.getInt(at + 4)
    val played = playIntoMic(bytes.copyOfRange(at + 8, minOf(bytes.size, at + 8 + wav.getInt(at + 4))))

    val mic = micModule()
    println("start: ${settle(mic::start)}")
    waitFor(played)
    println("level: ${settle(mic::level)}")
    val stop = settle(mic::stop)
    println("stop: $stop")
    val uri = stop.value as? String ?: return
    val header = ByteBuffer.wrap(File(URI(uri)).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    println("header: RIFF size ${header.getInt(4)}, data size ${header.getInt(40)}, " +
      "sample rate ${header.getInt(24)}")
  }
}
