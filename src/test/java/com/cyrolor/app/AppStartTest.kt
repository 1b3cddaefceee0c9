package com.cyrolor.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.facebook.react.ReactNativeApplicationEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowApplication

class AppStartTest : AppTest() {
  @Test
  fun startsWithAllPackagesAndTheDarkTheme() {
    assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
    assertEquals(
      setOf("CyroLorTrailMovie", "CyroLorLocation", "CyroLorSignal", "CyroLorCallUi", "CyroLorSmsRetriever",
        "CyroLorPanicKey", "CyroLorShare", "CyroLorBrowser", "CyroLorMailExport"),
      app.reactHost.modules.keys,
    )
    val activity = screen.get()
    assertSame(activity, app.reactHost.currentActivity)
    assertEquals(R.style.AppTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
    val dark = Color.rgb(2, 8, 18)
    assertEquals(dark, (activity.window.decorView.background as ColorDrawable).color)
    assertEquals(dark, (activity.findViewById<android.view.View>(android.R.id.content).background as ColorDrawable).color)
  }

  @Test
  fun privateBrowserProcessDoesNotStartReactNative() {
    ShadowApplication.setProcessName("com.cyrolor.app:private_browser")
    val browserProcess = MainApplication()
    browserProcess.onCreate()
    assertNotSame(browserProcess, ReactNativeApplicationEntryPoint.loadedBy)
  }

  @Test
  fun backFinishesTheActivity() {
    screen.get().onBackPressed()
    assertTrue(screen.get().isFinishing)
  }
}
