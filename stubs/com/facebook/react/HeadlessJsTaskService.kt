/*
 * Stand-in for React Native's HeadlessJsTaskService: hands the task config's data to the JS side
 * as a headless task, holding a partial wake lock as the real service does.
 */
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent)
    if (config != null) {
      acquireWakeLockNow(this)
      (application as ReactApplication).reactHost.send("task", config.taskKey, config.data)
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  companion object {
    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.name)
        .apply { setReferenceCounted(false) }
        .acquire()
    }
  }
}
