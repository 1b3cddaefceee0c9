package com.cyrolor.app

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The app as a user starts it: MainApplication from the manifest, MainActivity resumed, the JS side listening. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  lateinit var app: MainApplication
  lateinit var media: com.cyrolor.device.MediaStoreProvider
  lateinit var screen: ActivityController<MainActivity>
  lateinit var js: JsSide

  @Before
  fun startApp() {
    app = RuntimeEnvironment.getApplication() as MainApplication
    media = Device.install(app)
    screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    js = JsSide(app.reactHost)
  }
}
