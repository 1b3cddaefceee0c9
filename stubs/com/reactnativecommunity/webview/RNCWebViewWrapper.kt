/* Stand-in for react-native-webview's RNCWebViewWrapper: a FrameLayout holding a real WebView. */
package com.reactnativecommunity.webview

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout

class RNCWebViewWrapper(context: Context) : FrameLayout(context) {
  val webView = WebView(context).also { addView(it) }
}
