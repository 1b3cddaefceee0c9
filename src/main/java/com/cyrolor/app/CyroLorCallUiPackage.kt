/*
 * Supplies React Native with the single native module for the call interface feature.
 */
package com.cyrolor.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers CyroLorCallUiModule with React Native; no native views are added.
 */
class CyroLorCallUiPackage : ReactPackage {
  /**
   * Each call builds a new CyroLorCallUiModule bound to the given application context.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(CyroLorCallUiModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
