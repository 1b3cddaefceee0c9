/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext over the application
 * context: the resumed activity, the JS modules (events go to the host's JS side) and lifecycle
 * listeners.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactHost
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context, val host: ReactHost) : ContextWrapper(base) {
  val currentActivity: Activity?
    get() = host.currentActivity

  fun <T> getJSModule(type: Class<T>): T =
    type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> host.send("event", name, data) })

  fun hasActiveReactInstance(): Boolean = true

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    host.lifecycleListeners += listener
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    host.lifecycleListeners -= listener
  }
}

class ReactApplicationContext(base: Context, host: ReactHost) : ReactContext(base, host)
