package com.cyrolor.app

import android.app.Activity
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText

/**
 * Private browser in its own process (:private_browser), labelled by the "label_<key>" extras
 * from CyroLorBrowserModule. Nothing it loads outlives it.
 */
class PrivateBrowserActivity : Activity() {
  private lateinit var webView: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_private_browser)
    webView = findViewById(R.id.web_view)
    webView.webViewClient = WebViewClient()
    val address = findViewById<EditText>(R.id.address)
    address.hint = intent.getStringExtra("label_address") ?: "Web adresi"
    address.setOnEditorActionListener { _, actionId, _ ->
      if (actionId != EditorInfo.IME_ACTION_GO) return@setOnEditorActionListener false
      val text = address.text.toString().trim()
      // An address without a scheme is opened over https.
      if (text.isNotEmpty()) webView.loadUrl(if (text.contains("://")) text else "https://$text")
      true
    }
    val close = findViewById<Button>(R.id.close)
    close.text = intent.getStringExtra("label_close") ?: "Kapat"
    close.setOnClickListener { finish() }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    CookieManager.getInstance().removeAllCookies(null)
    WebStorage.getInstance().deleteAllData()
    webView.clearCache(true)
    webView.clearHistory()
    webView.destroy()
    super.onDestroy()
  }
}
