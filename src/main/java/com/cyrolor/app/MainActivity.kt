package com.cyrolor.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

/**
 * Single React Activity host for the CyroLor application.
 */
class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the first frame already appears over the lock screen.
    applyIncomingCallPresentation(intent)
    setTheme(R.style.AppTheme)
    // Passes null, so saved view state is never restored and the React view is always rebuilt.
    super.onCreate(null)
    // The same dark color is set on the window, decor view and content view, so no layer behind
    // the React view shows another color.
    val background = Color.rgb(2, 8, 18)
    window.setBackgroundDrawable(ColorDrawable(background))
    window.decorView.setBackgroundColor(background)
    findViewById<View?>(android.R.id.content)?.setBackgroundColor(background)
  }

  // Shows the activity over the lock screen for call, safety alert and panic deep links.
  private fun applyIncomingCallPresentation(incoming: Intent?) {
    // A null intent, null data or any other scheme leaves the window unchanged.
    if (incoming?.data?.scheme != "cyrolor") {
      return
    }
    val host = incoming?.data?.host
    if (host != "voice-call" && host != "safety-alert" && host != "panic-trigger") {
      return
    }

    // API 27 added setShowWhenLocked and setTurnScreenOn; older releases need the deprecated
    // window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }

  /**
   * Undoes applyIncomingCallPresentation and must clear the same flags per API level.
   */
  fun clearIncomingCallPresentation() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false)
      setTurnScreenOn(false)
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      @Suppress("DEPRECATION")
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }

  /**
   * Re-applies the lock-screen presentation when a new intent arrives
   * while the activity is already running.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later getIntent calls then see this deep link rather than the launch intent.
    setIntent(intent)
    applyIncomingCallPresentation(intent)
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this, true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    // On Android R and below, move the task to the back instead of finishing
    // the root activity; fall back to the default behavior otherwise.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // False when the task could not be moved; then the default back behavior runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
