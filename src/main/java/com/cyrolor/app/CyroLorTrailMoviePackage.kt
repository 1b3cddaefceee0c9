/*
 * Builds a new CyroLorTrailMovieModule on each createNativeModules call, passing the supplied
 * React application context. It contributes an empty view manager list.
 */
package com.cyrolor.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers CyroLorTrailMovieModule with React Native. It provides no view managers.
 */
class CyroLorTrailMoviePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CyroLorTrailMovieModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
