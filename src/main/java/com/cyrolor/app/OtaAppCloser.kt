/*
 * Sends the user to the home screen, removes all of the app's tasks and, after a 700 ms delay on a
 * separate thread, kills the current process. The kill is scheduled before tasks are removed, so
 * it runs even if task removal fails.
 */
package com.cyrolor.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log

object OtaAppCloser {
  fun close(activity: Activity) {
    val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val appTasks = activityManager.appTasks.toList()
    activity.startActivity(
      Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      },
    )
    Log.i("CyroLorOTA", "home_requested")
    // Kill the old process shortly after the home screen has been requested.
    Thread(
      {
        SystemClock.sleep(700)
        Log.i("CyroLorOTA", "terminating_old_process")
        Process.killProcess(Process.myPid())
      },
      "cyrolor-ota-exit",
    ).start()
    // A failure on one task is logged and skipped, so the remaining tasks and the activity's own
    // removal still run.
    appTasks.forEach { task ->
      runCatching { task.finishAndRemoveTask() }
        .onFailure { error -> Log.w("CyroLorOTA", "Could not remove app task", error) }
    }
    activity.finishAndRemoveTask()
    Log.i("CyroLorOTA", "app_tasks_removed")
  }
}
