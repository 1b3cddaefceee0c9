/* Stand-in for React Native's UiThreadUtil: runs work on the main looper. */
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}
