/*
 * Builds the React host with the autolinked package list plus the app's own native packages, and
 * starts React Native and Expo lifecycle dispatch in onCreate. A process whose name ends in
 * ":private_browser" skips that startup on API 28 and above, and configuration changes are
 * forwarded to Expo's dispatcher.
 */
package com.cyrolor.app

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Created on first access rather than when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // The app's own packages are appended to the mutable autolinked list before it is handed
          // to the factory.
          add(CyroLorTrailMoviePackage())
          add(CyroLorLocationPackage())
          add(CyroLorSignalPackage())
          add(CyroLorCallUiPackage())
          add(CyroLorSmsRetrieverPackage())
          add(CyroLorPanicKeyPackage())
          add(CyroLorSharePackage())
          add(CyroLorBrowserPackage())
          add(CyroLorMailExportPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Özel tarayıcı sürecinde React Native başlatılmaz.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val processName = getProcessName()
      if (processName.endsWith(":private_browser")) {
        return
      }
    }
    // The release level is set before loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.STABLE
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
