/*
 * Supplies React Native with the single native module for the browser feature.
 */
package com.cyrolor.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes CyroLorBrowserModule to React Native; it registers no view managers.
 */
class CyroLorBrowserPackage : ReactPackage {
  /**
   * Each call builds a new module bound to the given application context.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(
    CyroLorBrowserModule(context),
  )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
