/*
 * Bridges JavaScript calls to native browser actions: launching PrivateBrowserActivity, saving a
 * web page as an archive, drawing a WebView into a tab preview image, and wiping WebView storage
 * and cookies. Each method posts its work to the main looper, since views and WebView APIs are
 * used there. Each then settles its promise inside that posted block or in a later callback.
 * savePage and captureTabPreview find the WebView by its React view tag through the UI manager and
 * expect an RNCWebViewWrapper. Saved pages go to files storage and previews to cache storage, and
 * both are returned as file URIs.
 */
package com.cyrolor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.reactnativecommunity.webview.RNCWebViewWrapper
import java.io.File
import java.util.UUID

class CyroLorBrowserModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * JavaScript looks this module up among the native modules by this name.
   */
  override fun getName(): String = "CyroLorBrowser"

  @ReactMethod
  fun openPrivateBrowser(labels: ReadableMap, promise: Promise) {
    // Below API level 28 the call is rejected at once, before anything is posted to the main
    // thread.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      promise.reject("UNSUPPORTED_ANDROID", "Gizli tarayıcı Android 9 ve üzerinde kullanılabilir.")
      return
    }
    Handler(Looper.getMainLooper()).post {
      try {
        val intent = Intent(context, PrivateBrowserActivity::class.java)
        // Only String values are copied, each under its key with label_ in front, so a key title
        // becomes the extra label_title; numbers, booleans and nested maps are dropped.
        labels.toHashMap().forEach { (key, value) ->
          if (value is String) {
            intent.putExtra("label_$key", value)
          }
        }
        // The module context is not an Activity, so starting an activity from it needs the
        // new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Resolves as soon as the launch is requested, not when the activity closes.
        promise.resolve(null)
      } catch (exception: Exception) {
        promise.reject("PRIVATE_BROWSER_FAILED", exception)
      }
    }
  }

  @ReactMethod
  fun savePage(viewTag: Double, title: String, promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      try {
        // The React tag arrives from JavaScript as a Double and is cut to Int; a missing UI
        // manager, an unresolved view or a view of another type all end in the same exception.
        val webView = (UIManagerHelper.getUIManagerForReactTag(context, viewTag.toInt())
          ?.resolveView(viewTag.toInt()) as? RNCWebViewWrapper)
          ?.webView
          ?: throw IllegalStateException("Web sayfası bulunamadı")
        val directory = File(context.filesDir, "browser-pages").apply { mkdirs() }
        // Replace characters that are not allowed in file names
        val safeName = title.replace(Regex("""[\\/:*?"<>|]"""), "-")
          .trim()
          .take(60)
          .ifEmpty { "SesApp" }
        // The millisecond suffix keeps repeated saves under one title from overwriting each other;
        // a title a/b? becomes a-b- plus the time, and a blank title falls back to SesApp.
        val destination = File(directory, "${safeName}-${System.currentTimeMillis()}.mht")
        // The promise is settled in the archive callback, and success needs a non-null path plus a
        // non-empty file on disk.
        webView.saveWebArchive(destination.absolutePath, false) { filePath ->
          if (filePath != null && destination.isFile && destination.length() > 0L) {
            promise.resolve(Uri.fromFile(destination).toString())
          } else {
            promise.reject("ARCHIVE_FAILED", "Sayfa kaydedilemedi")
          }
        }
      } catch (exception: Exception) {
        promise.reject("ARCHIVE_FAILED", exception)
      }
    }
  }

  @ReactMethod
  fun captureTabPreview(viewTag: Double, promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      try {
        val webView = (UIManagerHelper.getUIManagerForReactTag(context, viewTag.toInt())
          ?.resolveView(viewTag.toInt()) as? RNCWebViewWrapper)
          ?.webView
          ?: throw IllegalStateException("BROWSER_NO_OPEN_PAGE")
        // A view that has not been laid out has zero size, which would give a zero-sized bitmap
        // and a division by zero below.
        if (webView.width <= 0 || webView.height <= 0) {
          throw IllegalStateException("BROWSER_PAGE_NOT_VISIBLE")
        }

        val maximumWidth = 420
        val width = minOf(webView.width, maximumWidth)
        // Height keeps the aspect ratio at the clamped width, so a 1080×2340 view gives 420×910
        // while a 300-wide view keeps its own size; it never drops below 1 pixel.
        val height = maxOf(1, (webView.height * width.toFloat() / webView.width).toInt())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
          val canvas = Canvas(bitmap)
          canvas.drawColor(Color.WHITE)
          // Scaling the canvas lets the WebView draw at its own size into the smaller bitmap, and
          // the white fill shows where the page draws nothing.
          canvas.scale(width.toFloat() / webView.width, height.toFloat() / webView.height)
          webView.draw(canvas)

          val directory = File(context.cacheDir, "browser-previews").apply { mkdirs() }
          // The time plus a random UUID gives each preview its own file name in cache storage.
          val destination = File(directory, "${System.currentTimeMillis()}-${UUID.randomUUID()}.jpg")
          destination.outputStream().use { stream ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 78, stream)) {
              throw IllegalStateException("BROWSER_PREVIEW_FAILED")
            }
          }
          promise.resolve(Uri.fromFile(destination).toString())
        } finally {
          // The bitmap is recycled once the file is written, whether the write succeeded or threw.
          bitmap.recycle()
        }
      } catch (exception: Exception) {
        promise.reject("BROWSER_PREVIEW_FAILED", exception)
      }
    }
  }

  @ReactMethod
  fun clearSiteData(promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      try {
        WebStorage.getInstance().deleteAllData()
        // After web storage is cleared, the promise resolves with the boolean that the cookie
        // callback reports.
        CookieManager.getInstance().removeAllCookies { success -> promise.resolve(success) }
      } catch (exception: Exception) {
        promise.reject("CLEAR_FAILED", exception)
      }
    }
  }
}
