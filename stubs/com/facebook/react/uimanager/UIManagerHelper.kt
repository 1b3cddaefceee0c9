/* Stand-in for React Native's UIManagerHelper and UIManager: view tags that the JS side registered. */
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext

class UIManager {
  private val views = mutableMapOf<Int, View>()

  fun register(tag: Int, view: View) {
    views[tag] = view
  }

  fun resolveView(tag: Int): View? = views[tag]
}

object UIManagerHelper {
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, @Suppress("UNUSED_PARAMETER") reactTag: Int): UIManager? =
    context.host.uiManager
}
