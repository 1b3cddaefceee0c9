/*
 * Tests CyroLorShare, which turns a share intent delivered to the activity into one pending media
 * share that JS reads once through consumePendingShare. OtherApp stands in for the sending app:
 * its files, keyed by URI path, give a type, a display name and the content. The module copies the
 * stream into cache/shared-imports and classifies it as IMAGE or VIDEO, dropping other kinds. A
 * share stored in preferences is served ahead of a live intent, and unreadable streams reject.
 */
package com.cyrolor.app

import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ShareTest : AppTest() {
  /** Another app's files, offered through content://other.app uris. */
  class OtherApp : ContentProvider() {
    /**
     * A null type leaves the MIME type to be worked out from the name or from the intent's type.
     */
    class Offered(val type: String?, val name: String, val bytes: ByteArray)

    val files = mutableMapOf<String, Offered>()

    override fun onCreate() = true

    override fun getType(uri: Uri) = files[uri.path]?.type

    /**
     * Returns only the display-name column, with one row when the path is known and no rows
     * otherwise.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { files[uri.path]?.let { addRow(arrayOf(it.name)) } }

    /**
     * An unknown path throws FileNotFoundException, which the unreadable-share test depends on. A
     * known path copies the bytes to a temp file and opens it read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
      val offered = files[uri.path] ?: throw FileNotFoundException(uri.toString())
      val copy = File.createTempFile("offered", null).apply { writeBytes(offered.bytes) }
      return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  }

  private lateinit var other: OtherApp
  /**
   * 3000 bytes whose values wrap every 256, so a short or shifted copy fails the byte comparison.
   */
  private val bytes = ByteArray(3000) { it.toByte() }

  @Before
  fun offerFiles() {
    // Registers the provider under the authority "other.app". Each test gets fresh offered files
    // from the method below.
    other = Robolectric.setupContentProvider(OtherApp::class.java, "other.app")
    other.files["/photo"] = OtherApp.Offered("image/png", "photo", bytes)
    // No type and an upper-case ".MP4" name. The import below still yields video/mp4 and a ".mp4"
    // copy.
    other.files["/clip"] = OtherApp.Offered(null, "Tatil.MP4", bytes)
    other.files["/notes"] = OtherApp.Offered("text/plain", "notes.txt", bytes)
  }

  /**
   * Delivers the intent to the running activity, then asks JS for the pending share.
   */
  private fun shared(intent: Intent): JsSide.Outcome {
    screen.newIntent(intent)
    return js.call("CyroLorShare", "consumePendingShare")
  }

  private fun send(uri: String, type: String? = null) =
    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)).setType(type)

  @Test
  fun sharedImageIsCopiedToCacheOnce() {
    val share = shared(send("content://other.app/photo")).json as Map<*, *>
    assertEquals("image/png", share["mimeType"])
    assertEquals("IMAGE", share["kind"])
    // The copy sits directly in cache/shared-imports, with an extension taken from the MIME type.
    val copy = File(Uri.parse(share["uri"] as String).path!!)
    assertEquals(File(app.cacheDir, "shared-imports"), copy.parentFile)
    assertTrue(copy.name.endsWith(".png"))
    assertArrayEquals(bytes, copy.readBytes())
    // A second read returns null, because the share is consumed once.
    assertNull(js.call("CyroLorShare", "consumePendingShare").value)
  }

  @Test
  fun streamIsFoundInClipDataDataOrTheFirstOfMany() {
    // The stream can come only from ClipData, with no EXTRA_STREAM set.
    val clip = Intent(Intent.ACTION_SEND).apply { clipData = ClipData.newRawUri("", Uri.parse("content://other.app/clip")) }
    assertEquals("VIDEO", (shared(clip).json as Map<*, *>)["kind"])
    val data = Intent(Intent.ACTION_SEND, Uri.parse("content://other.app/photo"))
    assertEquals("IMAGE", (shared(data).json as Map<*, *>)["kind"])
    // For SEND_MULTIPLE, the first URI, the clip, is the one imported.
    val many = Intent(Intent.ACTION_SEND_MULTIPLE)
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.parse("content://other.app/clip"), Uri.parse("content://other.app/photo")))
    val first = shared(many).json as Map<*, *>
    assertEquals("video/mp4", first["mimeType"])
    assertTrue((first["uri"] as String).endsWith(".mp4"))
  }

  @Test
  fun typeFallsBackToTheIntentAndNonMediaIsDropped() {
    other.files["/raw"] = OtherApp.Offered(null, "raw", bytes)
    // "/raw" has neither a type nor an extension, so the intent's image/jpeg is used.
    assertEquals("image/jpeg", (shared(send("content://other.app/raw", "image/jpeg")).json as Map<*, *>)["mimeType"])
    // text/plain is neither image nor video, so nothing is queued.
    assertNull(shared(send("content://other.app/notes")).value)
    assertNull(js.call("CyroLorShare", "consumePendingShare").value)
  }

  @Test
  fun storedPendingShareWinsAndIsReadOnce() {
    val preferences = app.getSharedPreferences("sesapp_pending_share", Context.MODE_PRIVATE)
    preferences.edit().putString("pending_media", """{"id":"p1","uri":"file:///x.jpg","mimeType":"image/jpeg","kind":"IMAGE"}""").commit()
    // The stored entry "p1" is returned before the live photo share.
    assertEquals("p1", (shared(send("content://other.app/photo")).json as Map<*, *>)["id"])
    // The stored entry is not returned twice, so this image share is the photo from the same
    // intent.
    assertEquals("IMAGE", (js.call("CyroLorShare", "consumePendingShare").json as Map<*, *>)["kind"])
    preferences.edit().putString("pending_media", "{broken").commit()
    // Unparsable stored JSON is skipped, the live clip share is returned, and the preferences end
    // up empty.
    assertEquals("VIDEO", (shared(send("content://other.app/clip")).json as Map<*, *>)["kind"])
    assertTrue(preferences.all.isEmpty())
  }

  @Test
  fun unreadableShareRejectsAndIsCleared() {
    // "/gone" makes openFile throw, and the call rejects with the import-failed code.
    assertEquals("SHARE_IMPORT_FAILED", shared(send("content://other.app/gone", "image/png")).code)
    assertNull(js.call("CyroLorShare", "consumePendingShare").value)
  }
}
