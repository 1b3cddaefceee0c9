package com.cyrolor.app

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Lets JS end the call presentation that IncomingCallMessagingService and MainActivity set up.
 */
class CyroLorCallUiModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "CyroLorCallUi"

  @ReactMethod
  fun clearIncomingCallPresentation(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      (context.currentActivity as? MainActivity)?.clearIncomingCallPresentation()
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun dismissCallNotification(callId: String, promise: Promise) {
    // Both call notifications for one call are posted under callId.hashCode().
    context.getSystemService(NotificationManager::class.java).cancel(callId.hashCode())
    promise.resolve(null)
  }

  @ReactMethod
  fun isCallerHiddenOnLockScreen(promise: Promise) {
    promise.resolve(
      context.getSharedPreferences("sesapp-call-privacy", Context.MODE_PRIVATE)
        .getBoolean("hide-caller-on-lockscreen", false),
    )
  }
}
