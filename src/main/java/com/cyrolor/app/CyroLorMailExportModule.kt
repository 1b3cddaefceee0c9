/*
 * Copies a local attachment file into shared public storage on a background thread and resolves
 * the promise with a URI string for the saved copy. `save` validates the source, cleans the file
 * name, and maps the MIME type to an image, video or file kind. It then checks a SharedPreferences
 * cache keyed by `stableKey` and reuses an earlier export if that export is still readable.
 * Otherwise it calls `saveScoped` on Android Q and later or `saveLegacy` on older versions, and
 * caches the returned URI. Both helpers check that the copied byte count equals the source length.
 */
package com.cyrolor.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class CyroLorMailExportModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String = "CyroLorMailExport"

    @ReactMethod
    fun save(
        sourceUri: String,
        originalName: String,
        mimeType: String,
        stableKey: String,
        promise: Promise,
    ) {
        // The copy and the content resolver calls run off the bridge thread, and every outcome
        // leaves through the promise.
        Thread {
            try {
                val sourcePath = requireNotNull(Uri.parse(sourceUri).path) {
                    "Kaynak dosya yolu bulunamadı."
                }
                val source = File(sourcePath)
                require(source.isFile && source.length() > 0L) { "E-posta eki bulunamadı." }
                // `File(...).name` drops any leading directory, control characters and slashes
                // become "_", the name is capped at 180 characters, and a blank result gets a
                // fallback name.
                val fileName = File(originalName).name.replace(Regex("[\\x00-\\x1f/\\\\]"), "_")
                    .take(180).ifBlank { "sesapp-ek" }
                val type = mimeType.ifBlank { "application/octet-stream" }
                // The kind chooses both the MediaStore collection and the public folder in the
                // save helpers.
                val kind = when {
                    type.startsWith("image/") -> "image"
                    type.startsWith("video/") -> "video"
                    else -> "file"
                }
                val preferences = context.getSharedPreferences("sesapp_mail_public_exports", Context.MODE_PRIVATE)
                // Reuse an earlier export for the same key while it is still readable and non-empty.
                preferences.getString(stableKey, null)?.let { existing ->
                    val usable = runCatching {
                        // A stale entry whose file was deleted, is empty, or throws on open counts
                        // as unusable, so the code makes a fresh export and replaces the cached
                        // value.
                        context.contentResolver.openFileDescriptor(Uri.parse(existing), "r")?.use { it.statSize > 0 } ?: false
                    }.getOrDefault(false)
                    if (usable) {
                        promise.resolve(existing)
                        // Returning from the thread lambda skips the new save and leaves the cache
                        // untouched.
                        return@Thread
                    }
                }
                val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveScoped(source, fileName, type, kind)
                } else {
                    saveLegacy(source, fileName, kind)
                }
                // The URI is cached only after a save succeeds, and `apply` writes it
                // asynchronously.
                preferences.edit().putString(stableKey, saved).apply()
                promise.resolve(saved)
            } catch (error: Exception) {
                // Validation failures from `require` and I/O errors all reject with the same code
                // and carry their message.
                promise.reject("MAIL_EXPORT_FAILED", error.message, error)
            }
        }.start()
    }

    private fun saveScoped(source: File, name: String, mimeType: String, kind: String): String {
        val collection = when (kind) {
            "image" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "video" -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val relativePath = when (kind) {
            "image" -> Environment.DIRECTORY_PICTURES
            "video" -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativePath/SesApp")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val target = requireNotNull(resolver.insert(collection, values)) { "Ortak depolama açılamadı." }
        try {
            val copied = resolver.openOutputStream(target, "w")?.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output) }
            } ?: error("Dosya yazılamadı.")
            // `copyTo` returns the number of bytes written, so a short copy fails here and
            // triggers the delete below.
            require(copied == source.length()) { "Kaydedilen dosya doğrulanamadı." }
            resolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return target.toString()
        } catch (error: Exception) {
            // The inserted row is removed, so a failed copy does not leave an empty or pending
            // entry behind.
            resolver.delete(target, null, null)
            throw error
        }
    }

    private fun saveLegacy(source: File, name: String, kind: String): String {
        val type = when (kind) {
            "image" -> Environment.DIRECTORY_PICTURES
            "video" -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val directory = File(Environment.getExternalStoragePublicDirectory(type), "SesApp").apply { mkdirs() }
        require(directory.isDirectory) { "İndirilenler klasörü açılamadı." }
        // For "report.pdf" the stem is "report" and the extension is "pdf". For a name with no
        // dot, the stem is the whole name.
        val extension = name.substringAfterLast('.', "")
        val stem = name.substringBeforeLast('.', name)
        var target = File(directory, name)
        var index = 2
        // This picks the first free name, numbered from 2. For example, "report.pdf" becomes
        // "report (2).pdf", then "report (3).pdf", and "notes" becomes "notes (2)".
        while (target.exists()) {
            target = File(directory, if (!name.contains('.')) "$stem ($index)" else "$stem ($index).$extension")
            index += 1
        }
        FileInputStream(source).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        require(target.length() == source.length()) { "Kaydedilen dosya doğrulanamadı." }
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        return Uri.fromFile(target).toString()
    }
}
