/*
 * Robolectric tests on the launched MainActivity. They check that the app theme's colorPrimary is
 * applied, that an Expo wrapper sits around a DefaultReactActivityDelegate for "main", and that
 * the context builds KotiMic once, by name only. They also check how a back press behaves for
 * different SDK levels and task-root states.
 */
package kr.co.melnolin.koti

import android.os.Build
import android.view.KeyEvent
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsMainUnderAppThemeThroughExpoWrapper() {
    val activity = launch()
    assertTrue(activity.application is MainApplication)
    // The value is resolved through the activity's theme, so a match with R.color.colorPrimary
    // shows the app theme is in effect; the TypedArray must be recycled.
    val colors = activity.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
    assertEquals(activity.getColor(R.color.colorPrimary), colors.getColor(0, 0))
    colors.recycle()
    val wrapper = delegateOf(activity) as ReactActivityDelegateWrapper
    // The wrapped delegate is a private field, read reflectively.
    val field = ReactActivityDelegateWrapper::class.java.getDeclaredField("delegate")
    field.isAccessible = true
    val inner = field.get(wrapper) as ReactActivityDelegate
    assertTrue(inner is DefaultReactActivityDelegate)
    assertEquals("main", inner.mainComponentName)
  }

  @Test
  fun hostBuildsKotiMicOnceAndOnlyByItsName() {
    val context = hostContext(launch())
    val module = context.getNativeModule("KotiMic")
    assertTrue(module is KotiMicModule)
    // A second lookup has to return the cached instance, not a new module.
    assertSame(module, context.getNativeModule("KotiMic"))
    assertNull(context.getNativeModule("Other"))
  }

  @Test
  fun backFinishesOnSButOnlyMovesARootTaskBackOnR() {
    val current = launch()
    pressBack(current)
    assertTrue(current.isFinishing)

    val root = launch()
    // SDK_INT stays R for the rest of this test, so the child case below also runs on R. There, a
    // task that is not the root finishes instead of moving back.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    pressBack(root)
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    val child = launch()
    shadowOf(child).setIsTaskRoot(false)
    pressBack(child)
    assertTrue(child.isFinishing)
  }

  private fun pressBack(activity: MainActivity) {
    // Activity starts tracking KEYCODE_BACK on ACTION_DOWN and calls onBackPressed only on the
    // matching ACTION_UP, so both events are needed.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
  }
}
