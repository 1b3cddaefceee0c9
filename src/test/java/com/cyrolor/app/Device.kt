package com.cyrolor.app

import android.app.Application
import android.content.pm.PackageManager
import com.cyrolor.device.AndroidKeyStoreProvider
import com.cyrolor.device.MediaStoreProvider
import com.cyrolor.device.RoutingServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part: what Robolectric lacks of the device, installed as Android would have it. */
object Device {
  private val routing by lazy { RoutingServer() }

  fun install(app: Application): MediaStoreProvider {
    AndroidKeyStoreProvider.install()
    TrailMovieRoute.serviceAddress = routing.address
    // A user who accepted every prompt.
    val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    shadowOf(app).grantPermissions(*requested.orEmpty())
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    return Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
  }
}
