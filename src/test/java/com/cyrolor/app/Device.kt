package com.cyrolor.app

import android.app.Application
import android.content.pm.PackageManager
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowMediaCodec
import com.cyrolor.device.AndroidKeyStoreProvider
import com.cyrolor.device.MediaStoreProvider
import com.cyrolor.device.RoutingServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part: what Robolectric lacks of the device, installed as Android would have it. */
object Device {
  private val routing by lazy { RoutingServer() }

  /** PCM bytes that the AAC decoder has given out. */
  var decodedBytes = 0L

  /** A fake codec: passes on what fits of its input. */
  private fun passOn(counted: Boolean = false) = ShadowMediaCodec.CodecConfig.Codec { input, output ->
    val size = minOf(input.remaining(), output.remaining())
    output.put(input.slice().limit(size) as ByteBuffer)
    input.position(input.position() + size)
    if (counted) decodedBytes += size
  }

  fun install(app: Application): MediaStoreProvider {
    AndroidKeyStoreProvider.install()
    TrailMovieRoute.serviceAddress = routing.address
    // A user who accepted every prompt.
    val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    shadowOf(app).grantPermissions(*requested.orEmpty())
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(720 * 1280 * 3 / 2, 64, passOn()))
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16_384, 16_384, passOn()))
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4_096, 4_096, passOn(counted = true)))
    return Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
  }
}
