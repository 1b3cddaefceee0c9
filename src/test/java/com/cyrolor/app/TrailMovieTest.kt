/*
 * Exercises the CyroLorTrailMovie module through the JS harness. It renders a movie from a plan of
 * stops and then checks the output: the video and audio tracks, the progress events, the movie
 * folder contents and the keep-screen-on flag, which is set during a render and cleared after it.
 * Other tests check that bad plans are refused, that a second render while one runs is refused,
 * and that cancelling ends a render. Two tests call TrailMovieRoute and TrailMovieRenderer
 * directly, reaching the renderer's private methods by reflection, to check which legs are driven
 * and how the camera turns.
 */
package com.cyrolor.app

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.WindowManager
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class TrailMovieTest : AppTest() {
  /**
   * Each access runs mkdirs, so the folder exists even after a render has cleared it.
   */
  private val movies get() = File(app.cacheDir, "trail-movies").apply { mkdirs() }

  /**
   * The extra pairs come last in mapOf, so they override earlier keys and can add narration
   * fields.
   */
  private fun stop(id: String, latitude: Double, longitude: Double, district: String, vararg extra: Pair<String, Any>) =
    mapOf("id" to id, "latitude" to latitude, "longitude" to longitude, "caption" to "Durak $id", "district" to district, *extra)

  /**
   * The default plan has three stops: a and b share Kadıköy, and c is in Beşiktaş. The changes
   * pairs replace top-level keys such as soundtrack or gender.
   */
  private fun plan(stops: List<Map<String, Any>> = listOf(stop("a", 41.0, 29.0, "Kadıköy"), stop("b", 41.002, 29.0, "Kadıköy"),
    stop("c", 41.004, 29.001, "Beşiktaş")), vararg changes: Pair<String, Any>) =
    mapOf("soundtrack" to "city_journey", "gender" to "FEMALE", "nickname" to "ada", "subtitle" to "İstanbul", "stops" to stops) + changes

  /**
   * With waitMs = 0 the call returns at once, and the tests then wait on outcome.settled
   * themselves.
   */
  private fun render(plan: Map<String, Any>, waitMs: Long = 10 * 60_000) = js.call("CyroLorTrailMovie", "render", plan, waitMs = waitMs)

  /**
   * An infix call binds tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
   */
  private val keepsScreenOn get() = screen.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

  /** The window is restored on the UI thread once the render has settled. */
  private fun assertScreenRestored() {
    // The flag is cleared by a UI-thread post, so this polls for up to 5 s before asserting.
    JsSide.runUntil(5_000) { !keepsScreenOn }
    assertFalse(keepsScreenOn)
  }

  /** Each track of a muxed file: its mime type and how many bytes of samples it holds. */
  private fun tracks(file: File): Map<String, Int> = (0 until 2).associate { index ->
    val extractor = MediaExtractor().apply { setDataSource(file.path); selectTrack(index) }
    val buffer = ByteBuffer.allocate(1 shl 20)
    var total = 0
    while (true) {
      // A negative size at end of stream, or an empty sample, stops the loop.
      val size = extractor.readSampleData(buffer, 0).takeIf { it > 0 } ?: break
      total += size
      buffer.clear()
      extractor.advance()
    }
    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)!! to total
  }

  @Test
  fun movieIsRenderedWithItsSoundtrackAndNarration() {
    // 2 s of 44.1 kHz mono 16-bit audio is 2 × 44,100 × 2 = 176,400 bytes of a small sine wave.
    val pcm = ByteArray(2 * 44_100 * 2) { (sin(it / 40.0) * 100).toInt().toByte() }
    val narration = File(app.cacheDir, "anlatim.m4a").apply { writeBytes(pcm) }
    // The shadow extractor serves pcm as the AAC samples of the narration path, so the decoded
    // byte count can be compared to pcm.size.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(narration.path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1), pcm)
    // This resets the counter so that the check at the end counts only this render.
    Device.decodedBytes = 0
    // These stand for leftovers: the old mp4 must be removed while the png survives.
    File(movies, "eski.mp4").writeText("eski")
    File(movies, "kart.png").writeText("kart")
    val stops = plan()["stops"] as List<*>
    // Only the middle stop is narrated, and its 2.0 s duration matches the length of pcm.
    val narrated = listOf(stops[0], (stops[1] as Map<*, *>) + mapOf("narrationUri" to Uri.fromFile(narration).toString(), "narrationDuration" to 2.0), stops[2])

    val outcome = render(plan(narrated.map { @Suppress("UNCHECKED_CAST") (it as Map<String, Any>) }), waitMs = 0)
    assertTrue(keepsScreenOn)
    JsSide.runUntil(10 * 60_000) { outcome.settled }
    val result = outcome.json as Map<*, *>
    assertEquals(720 to 1280, result["width"] to result["height"])
    val duration = result["duration"] as Double
    val movie = File(Uri.parse(result["uri"] as String).path!!)
    assertEquals(setOf(movie.name, "kart.png"), movies.list()!!.toSet())
    // The check expects 64 sample bytes per frame at 24 fps. For example, a duration of 10.01 s
    // gives ceil(240.24) = 241 frames, so 15,424 bytes.
    assertEquals(mapOf(MediaFormat.MIMETYPE_VIDEO_AVC to 64 * ceil(duration * 24).toInt()), tracks(movie).filterKeys { it.startsWith("video/") })
    assertTrue(tracks(movie).keys.any { it.startsWith("audio/") })
    assertEquals(pcm.size.toLong(), Device.decodedBytes)

    // Progress must never go down and must end at exactly 1.0.
    val progress = js.heard.filter { it.name == "TrailMovieProgress" }.map { (it.payload as Map<*, *>)["progress"] as Double }
    assertEquals(progress.sorted(), progress)
    assertEquals(1.0, progress.last(), 0.0)
    assertScreenRestored()
  }

  @Test
  fun invalidPlansAreRefused() {
    val stops = plan()["stops"] as List<*>
    @Suppress("UNCHECKED_CAST") val base = stops as List<Map<String, Any>>
    // Seven stops spaced 0.01° of latitude apart, which is about 1.1 km each.
    val far = (0 until 7).map { stop("s$it", 41.0 + it * 0.01, 29.0, "Kadıköy") }
    // Each case changes one thing from a valid plan: only two stops, the seven far stops, a fourth
    // stop about 55 m from a, a third stop at a's position, an unknown soundtrack, an unknown
    // gender, a stop at latitude 86, and narration pointing at a system file.
    for (bad in listOf(
      plan(base.take(2)), plan(far), plan(base + base[0].plus("id" to "x").plus("latitude" to 41.0005)),
      plan(base.dropLast(1) + base[0].plus("id" to "c")), plan(base, "soundtrack" to "jazz"), plan(base, "gender" to "OTHER"),
      plan(base.dropLast(1) + stop("c", 86.0, 29.0, "Kuzey")),
      plan(base.dropLast(1) + stop("c", 41.004, 29.001, "X", "narrationUri" to "file:///etc/hosts", "narrationDuration" to 2.0)),
    )) {
      assertEquals("MOVIE_INVALID", render(bad).code)
    }
  }

  @Test
  fun aRunningRenderIsBusyAndCanBeCancelled() {
    val first = render(plan(), waitMs = 0)
    // The first render is still running, so a second request is refused rather than queued.
    assertEquals("MOVIE_BUSY", render(plan()).code)
    js.call("CyroLorTrailMovie", "cancel")
    JsSide.runUntil { first.settled }
    assertEquals("MOVIE_CANCELLED", first.code)
    assertScreenRestored()
    val second = render(plan(), waitMs = 0)
    // Pausing the activity cancels a running render just as the explicit cancel call does.
    screen.pause()
    JsSide.runUntil { second.settled }
    assertEquals("MOVIE_CANCELLED", second.code)
  }

  @Test
  fun legsAcrossDistrictsOrFarApartAreDriven() {
    // The second argument is the longitude and the third is the latitude.
    fun at(latitude: Double, district: String) = MovieStop("s$latitude", 29.0, latitude, "", district, null, 0.0, null, 0.0)
    val legs = TrailMovieRoute.fetch(listOf(at(41.0, "Kadıköy"), at(41.002, " kadıköy "), at(41.004, "Beşiktaş"), at(41.04, "Beşiktaş"), at(41.042, "")))
    // a→b is walked because districts match after trimming and case folding. b→c is driven because
    // the districts differ. c→d is driven although both are in Beşiktaş, because 0.036° is about 4
    // km. d→e has an empty district but is only 222 m apart, so it is walked.
    assertEquals(listOf(false, true, true, false), legs.map { it.driving })
    // 0.002° of latitude × about 111.2 km per degree ≈ 222 m.
    assertEquals(222.0, legs[0].length, 1.0)
  }

  @Test
  fun cameraTurnsSmoothlyOntoADrivenFirstLeg() {
    fun at(longitude: Double, district: String) = MovieStop("s$longitude", longitude, 41.0, "", district, null, 0.0, null, 0.0)
    // All three stops lie due east along latitude 41 and sit in different districts, so both legs
    // are driven with a bearing of 90°.
    val stops = listOf(at(29.0, "Kadıköy"), at(29.02, "Üsküdar"), at(29.04, "Beşiktaş"))
    val legs = TrailMovieRoute.fetch(stops)
    val renderer = TrailMovieRenderer(app, AtomicBoolean(false))
    // single throws if the method name is overloaded or missing.
    fun private(name: String) = TrailMovieRenderer::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }
    val cameraAt = private("cameraAt")
    val bearings = (0 until ceil(private("movieDuration").invoke(renderer, stops, legs) as Double * 24).toInt()).map { frame ->
      val camera = cameraAt.invoke(renderer, frame / 24.0, stops, legs)!!
      // The camera's class is not public, so its bearing is read by reflection.
      camera.javaClass.getDeclaredMethod("getBearing").apply { isAccessible = true }.invoke(camera) as Double
    }
    assertEquals(90.0, bearings.last(), 1.0)
    // No two consecutive frames may differ by 10° or more, so the turn onto the first leg is
    // spread over frames.
    assertTrue(bearings.zipWithNext().all { (a, b) -> abs(b - a) < 10.0 })
  }

  @Test
  fun routingErrorFailsTheExport() {
    // The extra path segment makes the route requests fail, which the render reports as
    // MOVIE_EXPORT.
    TrailMovieRoute.serviceAddress += "/yok"
    assertEquals("MOVIE_EXPORT", render(plan()).code)
    assertScreenRestored()
  }
}
