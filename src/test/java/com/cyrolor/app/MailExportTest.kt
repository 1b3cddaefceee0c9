/*
 * Checks that CyroLorMailExport.save copies a local file into the media store and returns a
 * content URI. It also checks that the target folder and MIME type follow the attachment's type
 * and that the display name loses its path parts and control characters. Each source is written
 * fresh into the cache directory. The returned URI is looked up in media.items to inspect the
 * values and the stored file. A repeat save with the same key must hand back the first URI and
 * create no new item.
 */
package com.cyrolor.app

import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MailExportTest : AppTest() {
  /**
   * Non-empty content, so a successful copy can be told apart from the empty-source rejection.
   */
  private val bytes = "%PDF-1.4 rapor".toByteArray()

  private fun source(name: String = "ek.bin") = File(app.cacheDir, name).apply { writeBytes(bytes) }.let { Uri.fromFile(it).toString() }

  /**
   * getValue throws if the returned URI has no media item, so a wrong URI fails the test here.
   */
  private fun item(uri: Any?) = media.items.getValue(Uri.parse(uri as String))

  @Test
  fun attachmentIsSavedToDownloadsAndReusedForTheSameKey() {
    val saved = js.call("CyroLorMailExport", "save", source(), "rapor.pdf", "application/pdf", "k1").value
    assertEquals("content", Uri.parse(saved as String).scheme)
    val item = item(saved)
    assertEquals("rapor.pdf", item.values.getAsString(MediaColumns.DISPLAY_NAME))
    assertEquals("application/pdf", item.values.getAsString(MediaColumns.MIME_TYPE))
    assertEquals("Download/SesApp", item.values.getAsString(MediaColumns.RELATIVE_PATH))
    // IS_PENDING is 0 once the bytes are written, so the item is visible to other apps.
    assertEquals(0, item.values.getAsInteger(MediaColumns.IS_PENDING))
    assertArrayEquals(bytes, item.file.readBytes())
    // Same key "k1": the first URI comes back and media.items still holds a single item.
    assertEquals(saved, js.call("CyroLorMailExport", "save", source(), "rapor.pdf", "application/pdf", "k1").value)
    assertEquals(1, media.items.size)
  }

  @Test
  fun folderTypeAndNameFollowTheAttachment() {
    val image = item(js.call("CyroLorMailExport", "save", source(), "a.jpg", "image/jpeg", "k1").value)
    assertEquals("Pictures/SesApp", image.values.getAsString(MediaColumns.RELATIVE_PATH))
    val video = item(js.call("CyroLorMailExport", "save", source(), "b.mp4", "video/mp4", "k2").value)
    assertEquals("Movies/SesApp", video.values.getAsString(MediaColumns.RELATIVE_PATH))
    val other = item(js.call("CyroLorMailExport", "save", source(), "../gizli/x\u0001y\\z.txt", " ".trim(), "k3").value)
    assertEquals("x_y_z.txt", other.values.getAsString(MediaColumns.DISPLAY_NAME))
    assertEquals("application/octet-stream", other.values.getAsString(MediaColumns.MIME_TYPE))
  }

  @Test
  fun missingOrEmptySourceRejects() {
    // A file that does not exist is rejected.
    assertEquals("MAIL_EXPORT_FAILED", js.call("CyroLorMailExport", "save", "file:///yok.pdf", "a.pdf", "application/pdf", "k1").code)
    val empty = File(app.cacheDir, "bos.pdf").apply { writeBytes(ByteArray(0)) }
    // A zero-byte file is rejected just like a missing one. The blank MIME type plays no part
    // here.
    assertEquals("MAIL_EXPORT_FAILED", js.call("CyroLorMailExport", "save", Uri.fromFile(empty).toString(), "a.pdf", "", "k1").code)
  }
}
