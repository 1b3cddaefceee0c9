/*
 * Validates movie and card requests sent from JavaScript, renders the output on a single
 * background worker, and returns a file URI that later calls can share, save to the gallery or
 * discard. For a movie, render checks the plan with readSpec, claims the busy flag and keeps the
 * screen on. The worker then has TrailMovieRenderer write a silent video while progress events go
 * to JavaScript, and TrailMovieSoundtrack writes the final file with audio. renderCard draws a PNG
 * from a drawable template. Both write into the cache's trail-movies folder, and checkedFile
 * accepts only files directly inside it. The cancelled flag is shared by cancel, the lifecycle
 * callbacks and the renderer, and render resets it at the start of each job.
 */
package com.cyrolor.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Window
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CyroLorTrailMovieModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  /**
   * A single thread, so card renders, movie renders and saves run one at a time in the order they
   * are submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Set by the compareAndSet in render and cleared only in that call's UI-thread cleanup;
   * renderCard and save never read it.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Passed by reference to TrailMovieRenderer, so setting it from cancel or a lifecycle callback
   * reaches a movie that is already rendering; renderCard never reads it.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Captured on the UI thread when a movie starts, so the cleanup can restore the keep-screen-on
   * flag only if it was not already set.
   */
  private var screenWindow: Window? = null
  private var keptScreenOn = false

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = "CyroLorTrailMovie"

  override fun onHostResume() {}
  /**
   * Pausing cancels only while a movie is in progress; card rendering and saving continue.
   */
  override fun onHostPause() {
    if (busy.get()) cancelled.set(true)
  }
  /**
   * Set even when idle, which is harmless because render clears the flag before each job.
   */
  override fun onHostDestroy() {
    cancelled.set(true)
  }

  /**
   * Evaluated on every access, so the folder is recreated if the cache was cleared; the mkdirs
   * result is not checked.
   */
  private val outputDir: File
    get() = File(context.cacheDir, "trail-movies").apply { mkdirs() }

  /**
   * shutdown lets queued tasks run, while the cancelled flag stops a movie that is rendering.
   */
  override fun invalidate() {
    cancelled.set(true)
    context.removeLifecycleEventListener(this)
    worker.shutdown()
    super.invalidate()
  }

  /**
   * No-op methods the JavaScript event emitter calls when subscribing to TrailMovieProgress.
   */
  @ReactMethod fun addListener(event: String) {}
  @ReactMethod fun removeListeners(count: Double) {}

  @ReactMethod
  fun cancel() {
    cancelled.set(true)
  }

  @ReactMethod
  fun renderCard(profile: ReadableMap, promise: Promise) {
    // The nickname is trimmed and then cut to 40 characters. A blank full name falls back to it,
    // so "  " becomes the nickname.
    val nickname = profile.getString("nickname").orEmpty().trim().take(40)
    val fullName = profile.getString("fullName").orEmpty().trim().take(120).ifBlank { nickname }
    // Checked after trimming, so " a " is rejected.
    if (nickname.length < 2) {
      promise.reject("CARD_INVALID", "Takma ad bilgisi bulunamadı.")
      return
    }
    worker.execute {
      var output: File? = null
      try {
        // Removes every earlier card, so a card URI from a previous call no longer passes
        // checkedFile; movies are left alone.
        outputDir.listFiles()?.filter { it.isFile && it.name.endsWith(".png") }?.forEach { it.delete() }
        // This size matches the template's destination rectangle and the width and height reported
        // to JavaScript.
        val bitmap = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888)
        drawProfileCard(Canvas(bitmap), fullName, nickname)
        output = File(outputDir, "ses-kartvizitim-${UUID.randomUUID()}.png")
        // A false result from compress is turned into an exception, so the catch below deletes the
        // partial file. The quality value is ignored for lossless PNG.
        output.outputStream().use { stream ->
          if (!bitmap.compress(Bitmap.CompressFormat.PNG, 96, stream)) throw IllegalStateException("Kartvizit kaydedilemedi.")
        }
        bitmap.recycle()
        promise.resolve(Arguments.createMap().apply {
          putString("uri", Uri.fromFile(output).toString())
          putInt("width", 1080)
          putInt("height", 1350)
        })
      } catch (error: Exception) {
        // Removes a partially written card so no broken PNG stays in the shared folder.
        output?.delete()
        promise.reject("CARD_RENDER", error.message ?: "Kartvizit hazırlanamadı.", error)
      }
    }
  }

  private fun drawProfileCard(canvas: Canvas, fullName: String, nickname: String) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The drawable is looked up by name at runtime, and an id of 0 means no resource with that
    // name exists.
    val templateId = context.resources.getIdentifier(
      "trail_profile_card_template",
      "drawable",
      context.packageName,
    )
    if (templateId == 0) throw IllegalStateException("Kartvizit tasarım şablonu bulunamadı.")
    val template = BitmapFactory.decodeResource(context.resources, templateId)
      ?: throw IllegalArgumentException("Kartvizit tasarımı açılamadı.")
    // A null source rectangle stretches the whole template to 1080×1350 whatever its own size.
    canvas.drawBitmap(template, null, RectF(0f, 0f, 1080f, 1350f), paint)
    template.recycle()

    // Shares the outer paint, so each call sets style, colour, size and typeface again before
    // drawing.
    fun centered(text: String, y: Float, size: Float, color: Int, bold: Boolean = false) {
      paint.style = Paint.Style.FILL
      paint.color = color
      paint.textSize = size
      paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
      // Lines wider than 720 px are scaled down. For example, text measuring 900 px at size 64
      // gets size 64×720/900 = 51.2, about 720 px wide.
      paint.textSize = if (paint.measureText(text) > 720f) size * 720f / paint.measureText(text) else size
      // 540 is the horizontal centre of the 1080 px canvas, so the left edge is half the measured
      // width to its left.
      canvas.drawText(text, 540f - paint.measureText(text) / 2f, y, paint)
    }

    // Locale.ROOT gives the same uppercasing on every device, whatever its language setting.
    centered(fullName.uppercase(Locale.ROOT), 625f, 64f, Color.rgb(7, 25, 74), bold = true)

    paint.textSize = 53f
    paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
    // The 58 px before the nickname holds the circle-and-line icon and a gap, and the whole group
    // is centred. For example, a nickname 300 px wide gives a width of 358 and a left edge of 361.
    // Like the centred lines, a group wider than 720 px is shrunk to fit it.
    if (58f + paint.measureText(nickname) > 720f) paint.textSize = 53f * 662f / paint.measureText(nickname)
    val nicknameWidth = 58f + paint.measureText(nickname)
    val handleLeft = 540f - nicknameWidth / 2f
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 6f
    paint.color = Color.rgb(10, 16, 25)
    // The icon is drawn relative to handleLeft: a circle 15 px in and a short diagonal stroke
    // ending at 39, inside the 58 px gap.
    canvas.drawCircle(handleLeft + 15f, 677f, 15f, paint)
    canvas.drawLine(handleLeft + 26f, 688f, handleLeft + 39f, 701f, paint)
    // The style is reset to fill so the nickname is not drawn as an outlined stroke.
    paint.style = Paint.Style.FILL
    paint.color = Color.rgb(20, 86, 230)
    canvas.drawText(nickname, handleLeft + 58f, 695f, paint)
    // The divider's position is fixed and centred on 540, so its width does not depend on the
    // nickname.
    paint.strokeWidth = 3f
    paint.color = Color.rgb(43, 210, 226)
    canvas.drawLine(420f, 742f, 660f, 742f, paint)

    // Fixed lines of copy: the first block is spaced 55 px apart, and the smaller second block 46
    // px apart.
    centered("Tüm bıraktığım haritadaki", 821f, 43f, Color.rgb(7, 25, 74))
    centered("ses izlerimi Sesini Bırak", 876f, 43f, Color.rgb(7, 25, 74))
    centered("uygulamasını indirerek", 931f, 43f, Color.rgb(7, 25, 74))
    centered("takip et.", 986f, 43f, Color.rgb(7, 25, 74))
    centered("Sen de haritada bir ses izi bırak;", 1028f, 37.25f, Color.rgb(20, 86, 230), bold = true)
    centered("o konumdan geçenler hikâyeni", 1074f, 37.25f, Color.rgb(7, 25, 74))
    centered("dinlesin.", 1120f, 37.25f, Color.rgb(7, 25, 74))
  }

  /**
   * Every check throws an IllegalArgumentException with a user-facing message, which render
   * reports as MOVIE_INVALID.
   */
  private fun readSpec(plan: ReadableMap): MovieSpec {
    require(plan.getString("soundtrack") == "city_journey") { "Film müziği bilgisi geçersiz." }
    val rawStops = requireNotNull(plan.getArray("stops"))
    require(rawStops.size() in 3..6) { "3–6 farklı konum seç." }
    val stops = (0 until rawStops.size()).map { index ->
      val stop = requireNotNull(rawStops.getMap(index))
      val longitude = stop.getDouble("longitude")
      val latitude = stop.getDouble("latitude")
      // NaN and infinite values fail isFinite; latitude is limited to ±85 degrees.
      require(longitude.isFinite() && latitude.isFinite() && longitude in -180.0..180.0 && latitude in -85.0..85.0) { "Geçersiz ses konumu." }
      // A missing or null duration becomes 0, and others are clamped to 0–30, so a negative value
      // also turns narration off.
      val narrationDuration = if (stop.hasKey("narrationDuration") && !stop.isNull("narrationDuration")) {
        stop.getDouble("narrationDuration").coerceIn(0.0, 30.0)
      } else {
        0.0
      }
      // The URI is validated only when the duration is positive, so a URI with zero duration is
      // ignored unchecked.
      val narrationSource = if (narrationDuration > 0.0 && stop.hasKey("narrationUri") && !stop.isNull("narrationUri")) {
        checkedNarrationFile(stop.getString("narrationUri").orEmpty())
      } else null
      // The first stop never gets travel narration because index 0 is skipped; other stops are
      // clamped to 0–15.
      val travelNarrationDuration = if (index > 0 && stop.hasKey("travelNarrationDuration") && !stop.isNull("travelNarrationDuration")) {
        stop.getDouble("travelNarrationDuration").coerceIn(0.0, 15.0)
      } else {
        0.0
      }
      val travelNarrationSource = if (travelNarrationDuration > 0.0 && stop.hasKey("travelNarrationUri") && !stop.isNull("travelNarrationUri")) {
        checkedNarrationFile(stop.getString("travelNarrationUri").orEmpty())
      } else null
      // A missing id throws; caption and district are cut to 80 and 40 characters.
      MovieStop(
        id = requireNotNull(stop.getString("id")),
        longitude = longitude,
        latitude = latitude,
        caption = stop.getString("caption").orEmpty().take(80),
        district = stop.getString("district").orEmpty().take(40),
        narrationFile = narrationSource,
        narrationDuration = narrationDuration,
        travelNarrationFile = travelNarrationSource,
        travelNarrationDuration = travelNarrationDuration,
      )
    }
    // Reject duplicates before enforcing the route distance.
    require(stops.map { it.id }.distinct().size == stops.size) { "Aynı ses birden fazla seçilemez." }
    // Compares every pair, not just neighbours, so six stops mean 15 distance checks.
    for (index in stops.indices) {
      for (previous in 0 until index) {
        val a = stops[previous]
        val b = stops[index]
        val deltaLatitude = Math.toRadians(b.latitude - a.latitude)
        val deltaLongitude = Math.toRadians(b.longitude - a.longitude)
        val h = sin(deltaLatitude / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(deltaLongitude / 2).pow(2)
        // Haversine distance on a 6,371,000 m sphere. The clamp stops rounding from pushing h
        // outside [0,1], which would give NaN. Example: 0.001° of latitude gives about 111 m and
        // passes; 0.0008° gives about 89 m and fails.
        val meters = 2 * 6371000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        require(meters >= 100) { "En az 100 metre aralıklı konumlar seç." }
      }
    }
    // Gender must be exactly one of two values; nickname and subtitle are only truncated.
    val gender = plan.getString("gender").orEmpty()
    require(gender == "MALE" || gender == "FEMALE") { "Kullanıcı figürü bilgisi geçersiz." }
    return MovieSpec(
      nickname = plan.getString("nickname").orEmpty().take(40),
      gender = gender,
      stops = stops,
      subtitle = plan.getString("subtitle").orEmpty().take(80),
    )
  }

  /**
   * Canonicalising resolves ".." and symlinks before the prefix test. The appended separator stops
   * a sibling folder whose name starts with the same text from matching. Size must be 1 byte to 10
   * MiB.
   */
  private fun checkedNarrationFile(raw: String): File {
    val uri = Uri.parse(raw)
    require(uri.scheme == "file") { "Film anlatımı dosyası geçersiz." }
    val file = File(requireNotNull(uri.path)).canonicalFile
    val cacheRoot = context.cacheDir.canonicalFile
    val filesRoot = context.filesDir.canonicalFile
    require((file.path.startsWith(cacheRoot.path + File.separator) || file.path.startsWith(filesRoot.path + File.separator)) && file.isFile && file.length() in 1..10L * 1024L * 1024L) {
      "Film anlatımı bulunamadı veya çok büyük."
    }
    return file
  }

  @ReactMethod
  fun render(plan: ReadableMap, promise: Promise) {
    // Validation runs on the calling thread before busy is claimed, so an invalid plan never
    // blocks a later render.
    val spec = try {
      readSpec(plan)
    } catch (error: Exception) {
      promise.reject("MOVIE_INVALID", error.message, error)
      return
    }
    // The atomic compare-and-set lets only one of two simultaneous calls start.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("MOVIE_BUSY", "Bir film zaten hazırlanıyor.")
      return
    }
    // Cleared after busy is claimed, so an earlier cancel or pause does not abort this new job.
    cancelled.set(false)
    // Window flags must be changed on the UI thread. This step is queued before the worker's
    // cleanup step, so it runs first.
    UiThreadUtil.runOnUiThread {
      screenWindow = context.currentActivity?.window
      keptScreenOn = ((screenWindow?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
      screenWindow?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    worker.execute {
      var output: File? = null
      try {
        // Removes older movies and any leftover silent files, so earlier movie URIs stop passing
        // checkedFile.
        outputDir.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4") }?.forEach { it.delete() }
        // More than 100 MiB of usable space is required before rendering starts.
        if (outputDir.usableSpace <= 100L * 1024 * 1024) throw IllegalStateException("Film için telefonda en az 100 MB boş alan gerekiyor.")
        val file = File(outputDir, "ses-izlerim-${UUID.randomUUID()}.mp4")
        output = file
        // An intermediate video in the same folder; the finally below deletes it whether mixing
        // succeeds or fails.
        val silent = File(outputDir, "${file.nameWithoutExtension}-silent.mp4")
        val duration = try {
          // Renderer progress is scaled into 0–0.9, leaving the rest for the soundtrack step; a
          // fraction of 0.5 is sent as 0.45.
          val result = TrailMovieRenderer(context, cancelled).render(spec, silent) { fraction ->
            if (context.hasActiveReactInstance()) {
              context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
                "TrailMovieProgress",
                Arguments.createMap().apply { putDouble("progress", fraction.toDouble() * 0.9) },
              )
            }
          }
          // A cancel that arrives after rendering still stops the job before audio mixing.
          if (cancelled.get()) throw CancellationException("Film oluşturma iptal edildi.")
          // The narration start times measured by the renderer place each stop's audio in the
          // final file.
          TrailMovieSoundtrack.addToVideo(
            context,
            silent,
            file,
            result.duration,
            spec.stops,
            result.narrationStarts,
            result.travelNarrationStarts,
          )
          result.duration
        } finally {
          silent.delete()
        }
        // Completion is reported as 1.0 only after mixing succeeds.
        if (context.hasActiveReactInstance()) {
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            "TrailMovieProgress", Arguments.createMap().apply { putDouble("progress", 1.0) },
          )
        }
        promise.resolve(Arguments.createMap().apply {
          putString("uri", Uri.fromFile(file).toString())
          // Reported dimensions are fixed values, not read from the file.
          putInt("width", 720)
          putInt("height", 1280)
          putDouble("duration", duration)
        })
      } catch (error: Exception) {
        output?.delete()
        // After a cancel, any failure is reported as MOVIE_CANCELLED, even one with another cause.
        val code = if (cancelled.get() || error is CancellationException) "MOVIE_CANCELLED" else "MOVIE_EXPORT"
        promise.reject(code, error.message ?: "Film hazırlanamadı.", error)
      } finally {
        // busy is cleared in the same UI-thread step as the flag restore, so a next render's UI
        // step sees the restored window state.
        UiThreadUtil.runOnUiThread {
          if (!keptScreenOn) screenWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          screenWindow = null
          busy.set(false)
        }
      }
    }
  }

  /**
   * Accepts only an existing mp4 or png directly inside outputDir, compared by canonical path, so
   * share, save and discard act only on this module's outputs.
   */
  private fun checkedFile(raw: String): File {
    val uri = Uri.parse(raw)
    require(uri.scheme == "file") { "Geçersiz film dosyası." }
    val file = File(requireNotNull(uri.path)).canonicalFile
    require(file.parentFile == outputDir.canonicalFile && file.extension.lowercase(Locale.ROOT) in setOf("mp4", "png") && file.isFile) {
      "Paylaşım dosyası bulunamadı. Yeniden oluştur."
    }
    return file
  }

  @ReactMethod
  fun discard(raw: String, promise: Promise) {
    try {
      val file = checkedFile(raw)
      // A false result counts as success if the file is already gone.
      if (!file.delete() && file.exists()) throw IllegalStateException("Geçici paylaşım dosyası silinemedi.")
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MOVIE_DELETE", error.message, error)
    }
  }

  @ReactMethod
  fun share(raw: String, target: String, promise: Promise) {
    val file = try {
      checkedFile(raw)
    } catch (error: Exception) {
      promise.reject("MOVIE_FILE", error.message, error)
      return
    }
    UiThreadUtil.runOnUiThread {
      try {
        val activity = context.currentActivity ?: throw IllegalStateException("Paylaşmak için uygulamayı aç.")
        // getUriForFile throws if no FileProvider with this authority covers the file; the catch
        // below reports that as MOVIE_SHARE.
        val authority = "${context.packageName}.trailmovies"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val isCard = file.extension.equals("png", true)
        val mimeType = if (isCard) "image/png" else "video/mp4"
        val title = if (isCard) "Ses kartvizitim" else "Ses izlerim"
        val shareIntent = Intent(Intent.ACTION_SEND).setType(mimeType)
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting clipData alongside EXTRA_STREAM lets the read-permission flag cover the URI for
        // the receiving app.
        shareIntent.clipData = ClipData.newRawUri(title, uri)
        // Any other target opens the system chooser.
        val specificPackage = when (target) {
          "instagram" -> "com.instagram.android"
          "facebook" -> "com.facebook.katana"
          "whatsapp" -> "com.whatsapp"
          else -> null
        }
        val chooserTitle = if (isCard) "Kartvizitini paylaş" else "Ses izlerini paylaş"
        // If the chosen app is not installed, the ActivityNotFoundException falls back to the
        // chooser.
        if (specificPackage != null) {
          try {
            activity.startActivity(Intent(shareIntent).setPackage(specificPackage))
          } catch (_: ActivityNotFoundException) {
            activity.startActivity(Intent.createChooser(shareIntent, chooserTitle))
          }
        } else {
          activity.startActivity(Intent.createChooser(shareIntent, chooserTitle))
        }
        // Resolves once the activity starts, not when the user finishes sharing.
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("MOVIE_SHARE", "Paylaşım ekranı açılamadı. Videoyu indirip paylaşabilirsin.", error)
      }
    }
  }

  @ReactMethod
  fun save(raw: String, promise: Promise) {
    // Runs on the same worker as rendering, so a save queued behind a movie waits for it.
    worker.execute {
      var inserted: Uri? = null
      var legacyOutput: File? = null
      try {
        // Validated inside the try, so a bad URI is reported as MOVIE_SAVE.
        val source = checkedFile(raw)
        val isCard = source.extension.equals("png", true)
        val extension = if (isCard) "png" else "mp4"
        val mimeType = if (isCard) "image/png" else "video/mp4"
        val filename = "CyroLor-${if (isCard) "Kartvizitim-" else ""}${System.currentTimeMillis()}.$extension"
        // On API 29 and later the file goes through MediaStore. Older versions write straight into
        // the public folder and then run a media scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val resolver = context.contentResolver
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (isCard) "Pictures/CyroLor" else "Movies/CyroLor")
            // A pending entry stays hidden from other apps until the update below clears the flag
            // after copying.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          }
          val collection = if (isCard) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          val uri = resolver.insert(collection, values) ?: throw IllegalStateException("Galeriye kaydedilemedi.")
          inserted = uri
          // A null stream throws, and the catch then deletes the inserted row.
          resolver.openOutputStream(uri)?.use { stream -> source.inputStream().use { it.copyTo(stream) } }
            ?: throw IllegalStateException("Galeri dosyası açılamadı.")
          resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
          promise.resolve(uri.toString())
        } else {
          val root = Environment.getExternalStoragePublicDirectory(
            if (isCard) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
          )
          val directory = File(root, "CyroLor").apply { mkdirs() }
          val output = File(directory, filename)
          legacyOutput = output
          source.copyTo(output)
          // The scan makes the copied file visible to gallery apps.
          MediaScannerConnection.scanFile(context, arrayOf(output.path), arrayOf(mimeType), null)
          promise.resolve(Uri.fromFile(output).toString())
        }
      } catch (error: Exception) {
        // runCatching keeps a failed row delete from hiding the original error.
        inserted?.let { runCatching { context.contentResolver.delete(it, null, null) } }
        legacyOutput?.delete()
        promise.reject("MOVIE_SAVE", "Dosya kaydedilemedi. Boş alanı ve galeri iznini kontrol et.", error)
      }
    }
  }
}
