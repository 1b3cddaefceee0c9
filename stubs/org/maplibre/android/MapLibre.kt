/* Stand-in for MapLibre (a map renderer, which cannot run here): the library's entry point. */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
  companion object {
    private var instance: MapLibre? = null

    @JvmStatic
    fun getInstance(context: Context): MapLibre =
      instance ?: MapLibre(context.applicationContext).also { instance = it }
  }
}
