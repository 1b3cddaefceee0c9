/*
 * Stand-in for React Native's ReactHost. React Native's runtime is native (a JS engine over JNI)
 * and cannot start on the JVM, so this host is the bridge without a JS engine: it creates the
 * ReactApplicationContext and every package's modules once, follows the resumed activity, and
 * hands every event and headless task to "the JS side", a listener that the start and the tests set.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManager

class ReactHost(context: Context, packages: List<ReactPackage>) {
  /** What the JS side hears: kind is "event" or "task". */
  fun interface JsSide {
    fun receive(kind: String, name: String, payload: Any?)
  }

  var jsSide: JsSide? = null
  var currentActivity: Activity? = null
    private set
  val uiManager = UIManager()
  val reactContext = ReactApplicationContext(context.applicationContext, this)
  internal val lifecycleListeners = mutableSetOf<LifecycleEventListener>()
  val modules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }

  fun send(kind: String, name: String, payload: Any?) {
    jsSide?.receive(kind, name, payload)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.toList().forEach { it.onHostResume() }
  }

  fun onHostPause(activity: Activity) {
    lifecycleListeners.toList().forEach { it.onHostPause() }
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
    lifecycleListeners.toList().forEach { it.onHostDestroy() }
  }
}
