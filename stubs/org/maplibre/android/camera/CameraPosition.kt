/* Stand-in for MapLibre's CameraPosition and its Builder. */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Holds the camera's target, zoom, tilt and bearing, and the Builder starts every one of them at
 * zero.
 */
class CameraPosition(val target: LatLng, val zoom: Double, val tilt: Double, val bearing: Double) {
  class Builder {
    private var target = LatLng(0.0, 0.0)
    private var zoom = 0.0
    private var tilt = 0.0
    private var bearing = 0.0

    fun target(value: LatLng) = apply { target = value }

    fun zoom(value: Double) = apply { zoom = value }

    fun tilt(value: Double) = apply { tilt = value }

    fun bearing(value: Double) = apply { bearing = value }

    fun build() = CameraPosition(target, zoom, tilt, bearing)
  }
}
