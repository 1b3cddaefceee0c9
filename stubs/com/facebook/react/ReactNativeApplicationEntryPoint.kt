/*
 * Stand-in for React Native's entry point, which loads the native libraries. There are none on
 * the JVM; the stand-in records that the app asked for React Native to start.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadedBy: Context? = null
    private set

  fun loadReactNative(context: Context) {
    loadedBy = context
  }
}
