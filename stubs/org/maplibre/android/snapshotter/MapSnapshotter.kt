/*
 * Stand-in for MapLibre's MapSnapshotter (a renderer, which cannot run here). A snapshot is a
 * plain light bitmap of the asked size; pixelForLatLng is the Web Mercator projection (512-px
 * tiles) around the camera target at its zoom, turned by its bearing. Callbacks arrive on the
 * main looper.
 */
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style

/**
 * Draws no map. start posts a task to the main looper; unless cancel came first, the task fills a
 * bitmap of the options' size with one light colour and reports an error if no camera was set.
 * Style, logo and attribution are ignored. pixelForLatLng uses Web Mercator at 512 times 2^zoom
 * pixels, centred on the target and rotated by the bearing.
 */
class MapSnapshotter(@Suppress("UNUSED_PARAMETER") context: Context, private val options: Options) {
  class Options(val width: Int, val height: Int) {
    var style: Style.Builder? = null
      private set
    var cameraPosition: CameraPosition? = null
      private set

    fun withStyleBuilder(builder: Style.Builder) = apply { style = builder }

    fun withCameraPosition(position: CameraPosition) = apply { cameraPosition = position }

    fun withLogo(@Suppress("UNUSED_PARAMETER") enabled: Boolean) = this

    fun withAttribution(@Suppress("UNUSED_PARAMETER") enabled: Boolean) = this
  }

  fun interface SnapshotReadyCallback {
    fun onSnapshotReady(snapshot: MapSnapshot)
  }

  fun interface ErrorHandler {
    fun onError(error: String)
  }

  class MapSnapshot(val bitmap: Bitmap, private val camera: CameraPosition) {
    fun pixelForLatLng(latLng: LatLng): PointF {
      val scale = 512.0 * 2.0.pow(camera.zoom)
      val dx = (worldX(latLng.longitude) - worldX(camera.target.longitude)) * scale
      val dy = (worldY(latLng.latitude) - worldY(camera.target.latitude)) * scale
      val angle = Math.toRadians(-camera.bearing)
      return PointF(
        (bitmap.width / 2.0 + dx * cos(angle) - dy * sin(angle)).toFloat(),
        (bitmap.height / 2.0 + dx * sin(angle) + dy * cos(angle)).toFloat(),
      )
    }

    private fun worldX(longitude: Double) = (longitude + 180.0) / 360.0

    private fun worldY(latitude: Double): Double {
      val radians = Math.toRadians(latitude)
      return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
    }
  }

  private val main = Handler(Looper.getMainLooper())
  private var camera = options.cameraPosition
  private var cancelled = false

  fun setCameraPosition(position: CameraPosition) {
    camera = position
  }

  fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler) {
    cancelled = false
    main.post {
      if (cancelled) return@post
      val position = camera ?: return@post errorHandler.onError("No camera position")
      val bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(Color.rgb(242, 239, 233))
      callback.onSnapshotReady(MapSnapshot(bitmap, position))
    }
  }

  fun cancel() {
    cancelled = true
  }
}
