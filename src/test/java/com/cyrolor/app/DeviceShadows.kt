package com.cyrolor.app

import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowWebView

/** The host's part: a device whose SMS service has a default subscription. */
@Implements(SmsManager::class)
class DeviceSmsManager : ShadowSmsManager() {
  @Implementation
  protected fun getSubscriptionId(): Int = 1
}

/**
 * The host's part for the WebView engine (a renderer): it takes the frame that layout gives, and
 * writes the web archive as an MHTML file of the loaded page.
 */
@Implements(WebView::class)
class DeviceWebView : ShadowWebView() {
  @RealObject
  private lateinit var view: WebView

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
    mapOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom).forEach { (name, value) ->
      View::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(view, value)
    }
    return true
  }

  @Implementation
  protected fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) {
    val url = lastLoadedUrl ?: lastLoadDataWithBaseURL?.baseUrl
    val page = lastLoadDataWithBaseURL?.data ?: lastLoadData?.data ?: "<html><body>$url</body></html>"
    val saved = url?.let {
      File(basename).writeText(
        "MIME-Version: 1.0\r\nSnapshot-Content-Location: $url\r\n" +
          "Content-Type: multipart/related; type=\"text/html\"; boundary=\"page\"\r\n\r\n" +
          "--page\r\nContent-Type: text/html\r\nContent-Location: $url\r\n\r\n$page\r\n--page--\r\n",
      )
      basename
    }
    Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(saved) }
  }
}
