package kr.co.melnolin.koti

import android.Manifest
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

// The host's part that React Native plays on a device, for the tests and the start example.

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Launches the app, grants RECORD_AUDIO as a user would, and takes "KotiMic" from its host. */
fun micModule(granted: Boolean = true): KotiMicModule {
  val activity = launch()
  if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
  return hostContext(activity).getNativeModule(KotiMicModule.NAME) as KotiMicModule
}

fun delegateOf(activity: ReactActivity): ReactActivityDelegate {
  val getter = ReactActivity::class.java.getDeclaredMethod("getReactActivityDelegate")
  getter.isAccessible = true
  return getter.invoke(activity) as ReactActivityDelegate
}

/** The context that the running activity's delegate serves native modules from. */
fun hostContext(activity: ReactActivity): ReactApplicationContext =
  delegateOf(activity).currentReactContext

/** Plays [pcm] into the microphone; the check turns true once a read after its end comes in. */
fun playIntoMic(pcm: ByteArray): () -> Boolean {
  var position = 0
  val drained = AtomicBoolean()
  val source =
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        val count = minOf(size, pcm.size - position)
        System.arraycopy(pcm, position, data, offset, count)
        position += count
        if (count == 0) drained.set(true)
        return count
      }
    }
  ShadowAudioRecord.setSourceProvider { source }
  return { drained.get() }
}

fun waitFor(check: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!check() && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** What a module's method settled its promise with. */
class Settled : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String?, message: String?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

fun settle(method: (Promise) -> Unit) = Settled().also(method)
