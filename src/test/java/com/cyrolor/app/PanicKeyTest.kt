/*
 * Exercises the volume-key panic trigger and the deep link that shows the app over the lock
 * screen. Key events are fed into the accessibility service, and virtual time is moved on the main
 * looper. The activity the service starts is then read back. The trigger id in that link must
 * match what consumePendingTrigger returns once. Other tests check how the accessibility-enabled
 * state is read from secure settings and which deep links turn on the lock-screen window flags.
 */
package com.cyrolor.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PanicKeyTest : AppTest() {
  /**
   * Created lazily, so it is built only by tests that press keys.
   */
  private val service by lazy { Robolectric.buildService(PanicVolumeAccessibilityService::class.java).create().get() }

  /** The system hands key events to the service; none may be consumed. */
  private fun press(action: Int, key: Int) = assertEquals(false,
    AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
      .apply { isAccessible = true }.invoke(service, KeyEvent(action, key)))

  /**
   * Presses the key, advances main-looper time by the given seconds, releases it, and returns the
   * activity the service started, or null.
   */
  private fun hold(key: Int, seconds: Long): Intent? {
    press(KeyEvent.ACTION_DOWN, key)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    press(KeyEvent.ACTION_UP, key)
    return shadowOf(service).nextStartedActivity
  }

  @Test
  fun holdingVolumeUpWhileArmedTriggersOnce() {
    // The phone has been up for a while.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    js.call("CyroLorPanicKey", "setArmed", true)
    assertEquals(true, js.call("CyroLorPanicKey", "isArmed").value)
    // A 4-second hold of volume up while armed opens MainActivity.
    val opened = hold(KeyEvent.KEYCODE_VOLUME_UP, 4)!!
    val id = js.call("CyroLorPanicKey", "consumePendingTrigger").value as String
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    // The deep link's ts value equals the pending trigger id.
    assertEquals(Uri.parse("cyrolor://panic-trigger?ts=$id"), opened.data)
    // The pending trigger is cleared on the first read.
    assertNull(js.call("CyroLorPanicKey", "consumePendingTrigger").value)

    // A 5-second hold right after a trigger starts nothing.
    assertNull(hold(KeyEvent.KEYCODE_VOLUME_UP, 5))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    // Even after 30 more seconds, a 3-second hold is too short to trigger, while 4 seconds was
    // enough.
    assertNull(hold(KeyEvent.KEYCODE_VOLUME_UP, 3))
    // Volume down never triggers, however long it is held.
    assertNull(hold(KeyEvent.KEYCODE_VOLUME_DOWN, 5))
    js.call("CyroLorPanicKey", "setArmed", false)
    // No hold triggers while disarmed, and nothing is left pending.
    assertNull(hold(KeyEvent.KEYCODE_VOLUME_UP, 5))
    assertNull(js.call("CyroLorPanicKey", "consumePendingTrigger").value)

    // Disarmed while the key is held: the release still ends the hold, so an armed hold later triggers.
    js.call("CyroLorPanicKey", "setArmed", true)
    press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
    js.call("CyroLorPanicKey", "setArmed", false)
    assertNull(hold(KeyEvent.KEYCODE_VOLUME_UP, 5))
    js.call("CyroLorPanicKey", "setArmed", true)
    assertNotNull(hold(KeyEvent.KEYCODE_VOLUME_UP, 4))
  }

  @Test
  fun accessibilityServiceStateAndSettings() {
    assertEquals(false, js.call("CyroLorPanicKey", "isAccessibilityServiceEnabled").value)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "other/.Service:com.cyrolor.app/com.cyrolor.app.PanicVolumeAccessibilityService")
    assertEquals(true, js.call("CyroLorPanicKey", "isAccessibilityServiceEnabled").value)
    js.call("CyroLorPanicKey", "openAccessibilitySettings")
    // The settings screen is started through the app context, not an activity.
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun panicLinkShowsOverTheLockScreenAndOtherLinksDoNot() {
    val activity = screen.get()
    screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cyrolor://settings/x")))
    screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://panic-trigger/x")))
    // Neither a settings link of the app's scheme nor an https link whose host is panic-trigger
    // turns on the lock-screen flags.
    assertFalse(shadowOf(activity).showWhenLocked)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cyrolor://panic-trigger?ts=5")))
    assertTrue(shadowOf(activity).showWhenLocked)
    assertTrue(shadowOf(activity).turnScreenOn)
    // Only the app-scheme panic-trigger link sets show-when-locked, turn-screen-on and
    // keep-screen-on.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
  }
}
