/*
 * Stand-in for React Native's ReactActivityDelegate: loads the main component into an empty root
 * view and tells the host when the activity resumes, pauses and is destroyed.
 */
package com.facebook.react

import android.app.Activity
import android.widget.FrameLayout

open class ReactActivityDelegate(
  private val activity: Activity,
  val mainComponentName: String?,
) {
  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() {
    if (mainComponentName != null) activity.setContentView(FrameLayout(activity))
    // Loading the main component starts the host, which creates every package's modules.
    host.modules
  }

  open fun onResume() = host.onHostResume(activity)

  open fun onPause() = host.onHostPause(activity)

  open fun onDestroy() = host.onHostDestroy(activity)
}
