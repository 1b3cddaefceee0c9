package com.cyrolor.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.reactnativecommunity.webview.RNCWebViewWrapper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BrowserTest : AppTest() {
  private fun page(tag: Int) = RNCWebViewWrapper(screen.get()).also {
    app.reactHost.uiManager.register(tag, it)
    it.webView.loadUrl("https://example.org/haber")
  }

  @Test
  fun privateBrowserOpensInItsProcessWithTheLabels() {
    js.call("CyroLorBrowser", "openPrivateBrowser", mapOf("address" to "Adres", "close" to "Kapat", "n" to 1))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(PrivateBrowserActivity::class.java.name, intent.component!!.className)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertEquals(setOf("label_address", "label_close"), intent.extras!!.keySet())
    assertEquals("com.cyrolor.app:private_browser", app.packageManager.getActivityInfo(intent.component!!, 0).processName)

    val browser = Robolectric.buildActivity(PrivateBrowserActivity::class.java, intent).setup()
    val address = browser.get().findViewById<EditText>(R.id.address)
    assertEquals("Adres", address.hint)
    assertEquals("Kapat", browser.get().findViewById<Button>(R.id.close).text)
    address.setText("example.org")
    address.onEditorAction(EditorInfo.IME_ACTION_GO)
    assertEquals("https://example.org", shadowOf(browser.get().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

    CookieManager.getInstance().setCookie("https://example.org", "oturum=1")
    val page = shadowOf(browser.get().findViewById<WebView>(R.id.web_view))
    page.setCanGoBack(true)
    browser.get().onBackPressed()
    assertEquals(1, page.goBackInvocations)
    page.setCanGoBack(false)
    browser.get().onBackPressed()
    assertTrue(browser.get().isFinishing)
    browser.pause().stop().destroy()
    assertNull(CookieManager.getInstance().getCookie("https://example.org"))
  }

  @Test
  fun closeButtonAndDefaultLabels() {
    val browser = Robolectric.buildActivity(PrivateBrowserActivity::class.java).setup().get()
    assertEquals("Web adresi", browser.findViewById<EditText>(R.id.address).hint)
    browser.findViewById<Button>(R.id.close).performClick()
    assertTrue(browser.isFinishing)
  }

  @Test
  fun pageIsSavedAsAWebArchive() {
    page(7)
    val saved = File(Uri.parse(js.call("CyroLorBrowser", "savePage", 7.0, "A/B: c?").value as String).path!!)
    assertEquals(File(app.filesDir, "browser-pages"), saved.parentFile)
    assertTrue(saved.name.matches(Regex("A-B- c--\\d+\\.mht")))
    assertTrue(saved.readText().contains("https://example.org/haber"))
    assertEquals("ARCHIVE_FAILED", js.call("CyroLorBrowser", "savePage", 8.0, "x").code)
  }

  @Test
  fun tabPreviewIsASmallJpeg() {
    val wrapper = page(7)
    assertEquals("BROWSER_PREVIEW_FAILED", js.call("CyroLorBrowser", "captureTabPreview", 7.0).code)
    wrapper.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    wrapper.layout(0, 0, 1080, 1920)
    val preview = File(Uri.parse(js.call("CyroLorBrowser", "captureTabPreview", 7.0).value as String).path!!)
    assertEquals(File(app.cacheDir, "browser-previews"), preview.parentFile)
    val bitmap = BitmapFactory.decodeFile(preview.path)
    assertEquals(420 to 746, bitmap.width to bitmap.height)
  }

  @Test
  fun siteDataIsCleared() {
    CookieManager.getInstance().setCookie("https://example.org", "oturum=1")
    assertEquals(true, js.call("CyroLorBrowser", "clearSiteData").value)
    assertNull(CookieManager.getInstance().getCookie("https://example.org"))
  }
}
