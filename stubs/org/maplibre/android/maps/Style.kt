/* Stand-in for MapLibre's Style.Builder: the style's address. */
package org.maplibre.android.maps

class Style {
  class Builder {
    var uri: String? = null
      private set

    fun fromUri(value: String) = apply { uri = value }
  }
}
