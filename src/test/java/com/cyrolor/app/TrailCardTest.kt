/*
 * Tests CyroLorTrailMovie, which renders a 1080×1350 PNG card into cache/trail-movies and shares
 * it or saves it. Saving copies a card or a movie from that folder into the gallery, and discard
 * deletes a file there. Rendering is checked by sampling pixels at fixed rows. Sharing and saving
 * reject files outside the folder with their own error codes. Sharing goes to a given app package
 * when one matches, goes through a chooser otherwise, and needs a live activity.
 */
package com.cyrolor.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrailCardTest : AppTest() {
  /**
   * The only folder the module accepts files from for sharing, saving and discard.
   */
  private val movies get() = File(app.cacheDir, "trail-movies")

  private fun card(fullName: String, nickname: String = "ada") =
    js.call("CyroLorTrailMovie", "renderCard", mapOf("fullName" to fullName, "nickname" to nickname))

  /**
   * Renders a card and returns it as a File built from the path of the returned URI.
   */
  private fun cardFile(fullName: String, nickname: String = "ada") =
    File(Uri.parse((card(fullName, nickname).json as Map<*, *>)["uri"] as String).path!!)

  @Test
  fun cardIsDrawnOnTheTemplateWithTheNames() {
    val result = card("Ada Yılmaz").json as Map<*, *>
    assertEquals(1080, result["width"])
    assertEquals(1350, result["height"])
    val png = File(Uri.parse(result["uri"] as String).path!!)
    assertEquals(movies, png.parentFile)
    val bitmap = BitmapFactory.decodeFile(png.path)
    assertEquals(1080 to 1350, bitmap.width to bitmap.height)
    // The corner pixel at (5, 5) shows the template's background colour.
    assertEquals(Color.rgb(232, 241, 252), bitmap.getPixel(5, 5))
    val nameRow = (300 until 780).map { bitmap.getPixel(it, 610) }
    // Across x 300..779 at row 610, some pixel has blue below 150, so dark name text was drawn.
    assertTrue(nameRow.any { Color.blue(it) < 150 })
    val nicknameRow = (300 until 780).map { bitmap.getPixel(it, 685) }
    // At row 685, some pixel has exactly the accent colour of the nickname.
    assertTrue(nicknameRow.any { it == Color.rgb(20, 86, 230) })

    // A blank full name renders the same bytes as a full name equal to the nickname "ada".
    assertArrayEquals(cardFile("ada").readBytes(), cardFile("  ").readBytes())
    // Three renders leave one file, so each render replaces the last.
    assertEquals(1, movies.list()!!.size)
    // A one-character nickname is rejected.
    assertEquals("CARD_INVALID", card("Ada", "a").code)
  }

  @Test
  fun cardIsSharedToTheChosenAppOrAChooser() {
    // Unresolvable activity starts now fail, so only the two targets registered below can be
    // reached.
    shadowOf(app).checkActivities(true)
    val packages = shadowOf(app.packageManager)
    for ((component, filter) in listOf(ComponentName("com.whatsapp", "com.whatsapp.Share") to IntentFilter(Intent.ACTION_SEND, "*/*"),
      ComponentName("android", "android.Chooser") to IntentFilter(Intent.ACTION_CHOOSER))) {
      packages.addActivityIfNotPresent(component)
      packages.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    val png = Uri.fromFile(cardFile("Ada Yılmaz")).toString()
    // The "whatsapp" key maps to a package that has a matching share target, so the intent goes
    // straight to it.
    assertEquals(true, js.call("CyroLorTrailMovie", "share", png, "whatsapp").value)
    val sent = shadowOf(screen.get()).nextStartedActivity
    assertEquals("com.whatsapp", sent.`package`)
    assertEquals("image/png", sent.type)
    assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The PNG is shared through the app's own content authority, with read permission granted, and
    // not as a file URI.
    assertEquals("content://com.cyrolor.app.trailmovies", "${stream.scheme}://${stream.authority}")
    assertEquals("image/png", app.contentResolver.getType(stream))

    js.call("CyroLorTrailMovie", "share", png, "instagram")
    // "instagram" matches no registered package, so a chooser is started instead.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.get()).nextStartedActivity.action)
    // A file outside the movies folder is refused.
    assertEquals("MOVIE_FILE", js.call("CyroLorTrailMovie", "share", "file:///sdcard/x.png", "whatsapp").code)
    screen.pause().stop().destroy()
    // With no activity left, sharing rejects.
    assertEquals("MOVIE_SHARE", js.call("CyroLorTrailMovie", "share", png, "whatsapp").code)
  }

  @Test
  fun cardAndMovieAreSavedToTheGalleryAndDiscarded() {
    val png = cardFile("Ada Yılmaz")
    val card = media.items.getValue(Uri.parse(js.call("CyroLorTrailMovie", "save", Uri.fromFile(png).toString()).value as String))
    assertEquals("Pictures/CyroLor", card.values.getAsString(MediaColumns.RELATIVE_PATH))
    // The display name is "CyroLor-Kartvizitim-" followed by digits and ".png".
    assertTrue(card.values.getAsString(MediaColumns.DISPLAY_NAME).matches(Regex("CyroLor-Kartvizitim-\\d+\\.png")))
    assertEquals(0, card.values.getAsInteger(MediaColumns.IS_PENDING))
    assertArrayEquals(png.readBytes(), card.file.readBytes())
    val mp4 = File(movies, "ses-izlerim-1.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
    val movie = media.items.getValue(Uri.parse(js.call("CyroLorTrailMovie", "save", Uri.fromFile(mp4).toString()).value as String))
    assertEquals("Movies/CyroLor", movie.values.getAsString(MediaColumns.RELATIVE_PATH))
    // A file ending in .mp4 goes to Movies with type video/mp4.
    assertEquals("video/mp4", movie.values.getAsString(MediaColumns.MIME_TYPE))
    // A path outside the movies folder is refused for saving.
    assertEquals("MOVIE_SAVE", js.call("CyroLorTrailMovie", "save", "file:///etc/hosts").code)

    assertEquals(true, js.call("CyroLorTrailMovie", "discard", Uri.fromFile(mp4).toString()).value)
    assertFalse(mp4.exists())
    // A second discard of a file already deleted rejects.
    assertEquals("MOVIE_DELETE", js.call("CyroLorTrailMovie", "discard", Uri.fromFile(mp4).toString()).code)
  }
}
