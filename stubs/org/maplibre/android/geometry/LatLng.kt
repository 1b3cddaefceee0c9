/* Stand-in for MapLibre's LatLng. */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
