/*
 * Watches hardware key events while an armed flag in shared preferences is set. Holding volume up
 * for four seconds stores a pending trigger id and opens MainActivity with a panic-trigger link
 * carrying that id. Key down schedules the trigger runnable on the main handler, and key up,
 * interruption or destruction cancel it. Key events are never consumed, so the volume still
 * changes as usual.
 */
package com.cyrolor.app

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class PanicVolumeAccessibilityService : AccessibilityService() {
  private val handler = Handler(Looper.getMainLooper())
  private var holding = false
  private var fired = false
  private var lastTriggerAt = 0L

  // Runs once the volume-up key has been held long enough while armed.
  private val trigger = Runnable {
    if (!holding || fired || !isArmed()) return@Runnable
    val now = SystemClock.elapsedRealtime()
    if (now - lastTriggerAt < TRIGGER_COOLDOWN_MS) return@Runnable
    fired = true
    lastTriggerAt = now
    val triggerId = System.currentTimeMillis()
    getSharedPreferences(PREFS, MODE_PRIVATE)
      .edit()
      .putLong(PREF_PENDING_TRIGGER_ID, triggerId)
      .commit()
    vibrateConfirmation()

    val intent = Intent(this, MainActivity::class.java).apply {
      data = Uri.parse("cyrolor://panic-trigger?ts=$triggerId")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(intent)
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

  override fun onKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false
    when (event.action) {
      KeyEvent.ACTION_DOWN -> {
        // Key repeat sends more ACTION_DOWN events while the key is held, and ignoring them keeps
        // the first delay from being restarted. Only an armed press starts a hold, while key up
        // ends one even after disarming.
        if (holding || !isArmed()) return false
        holding = true
        fired = false
        handler.postDelayed(trigger, HOLD_DURATION_MS)
      }
      KeyEvent.ACTION_UP -> cancelHold()
    }
    return false
  }

  override fun onInterrupt() = cancelHold()

  override fun onDestroy() {
    cancelHold()
    super.onDestroy()
  }

  private fun cancelHold() {
    holding = false
    fired = false
    handler.removeCallbacks(trigger)
  }

  /**
   * The flag is read on every key event, so arming changes apply without restarting the service.
   */
  private fun isArmed(): Boolean =
    getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ARMED, false)

  private fun vibrateConfirmation() {
    // Returns without vibrating when no vibrator service is available.
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(260, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
      @Suppress("DEPRECATION")
      vibrator.vibrate(260)
    }
  }

  companion object {
    const val PREFS = "sesapp-volume-panic"
    const val PREF_ARMED = "armed"
    const val PREF_PENDING_TRIGGER_ID = "pending-trigger-id"
    private const val HOLD_DURATION_MS = 4_000L
    private const val TRIGGER_COOLDOWN_MS = 30_000L
  }
}
