/*
 * Produces at most one pending shared media item for JavaScript. It first checks a record saved in
 * shared preferences, then falls back to the current activity's ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent. For an intent, firstStream picks one source URI and
 * resolvedMimeType settles its type. Only image or video content is then copied into a cache
 * subdirectory. Each result carries the fields id, uri, mimeType and kind. Every path that reads
 * the intent ends in clearShareIntent, so a later call on the same intent resolves null instead of
 * importing the file twice.
 */
package com.cyrolor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Holds no state beyond the context, so each call reads the preferences and the current activity
 * intent afresh.
 */
class CyroLorShareModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "CyroLorShare"

    @ReactMethod
    fun consumePendingShare(promise: Promise) {
        // A stored record wins over the intent and is removed as it is read, so it is delivered at
        // most once.
        consumeStoredShare()?.let {
            promise.resolve(it)
            return
        }

        val intent = context.currentActivity?.intent
        // A launcher intent or a missing activity resolves null and leaves the intent untouched.
        if (intent == null || (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE)) {
            promise.resolve(null)
            return
        }

        try {
            val source = firstStream(intent)
            if (source == null) {
                clearShareIntent(intent)
                promise.resolve(null)
                return
            }

            val mimeType = resolvedMimeType(intent, source)
            // The MIME prefix picks the kind: image/png gives IMAGE and video/mp4 gives VIDEO.
            // Anything else, including the application/octet-stream fallback, ends with null.
            val kind = when {
                mimeType.startsWith("image/") -> "IMAGE"
                mimeType.startsWith("video/") -> "VIDEO"
                else -> null
            }
            if (kind == null) {
                clearShareIntent(intent)
                promise.resolve(null)
                return
            }

            // image/jpeg maps to jpg here. When MimeTypeMap has no entry, videos fall back to mp4
            // and images to jpg.
            val extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?: if (kind == "VIDEO") "mp4" else "jpg"
            val directory = File(context.cacheDir, "shared-imports").apply { mkdirs() }
            // A timestamp plus a random UUID keeps names distinct even for two imports in the same
            // millisecond.
            val destination = File(directory, "share-${System.currentTimeMillis()}-${UUID.randomUUID()}.$extension")

            // A null stream from the resolver becomes an exception, so the catch block clears the
            // intent and rejects.
            context.contentResolver.openInputStream(source)?.use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            } ?: throw IllegalArgumentException("Paylaşılan dosya açılamadı.")

            val result = Arguments.createMap().apply {
                // A fresh UUID, independent of the one used in the file name.
                putString("id", UUID.randomUUID().toString())
                putString("uri", Uri.fromFile(destination).toString())
                putString("mimeType", mimeType)
                putString("kind", kind)
            }

            clearShareIntent(intent)
            promise.resolve(result)
        } catch (error: Exception) {
            // Clearing before rejecting means a failed share is not retried on the next call.
            clearShareIntent(intent)
            promise.reject("SHARE_IMPORT_FAILED", "Paylaşılan dosya SesApp'e alınamadı.", error)
        }
    }

    /**
     * Expects a JSON object under pending_media with string fields id, uri, mimeType and kind. Bad
     * JSON or a missing field throws inside runCatching. The entry is removed either way and null
     * is returned, so the caller falls through to the intent. commit writes synchronously.
     */
    private fun consumeStoredShare(): WritableMap? {
        val preferences = context.getSharedPreferences("sesapp_pending_share", Context.MODE_PRIVATE)
        val raw = preferences.getString("pending_media", null) ?: return null
        return runCatching {
            val item = JSONObject(raw)
            val map = Arguments.createMap().apply {
                putString("id", item.getString("id"))
                putString("uri", item.getString("uri"))
                putString("mimeType", item.getString("mimeType"))
                putString("kind", item.getString("kind"))
            }
            preferences.edit().remove("pending_media").commit()
            map
        }.onFailure {
            preferences.edit().remove("pending_media").commit()
        }.getOrNull()
    }

    /**
     * For SEND_MULTIPLE, takes the first EXTRA_STREAM entry, else the first clip item. For SEND,
     * takes EXTRA_STREAM, then the first clip item, then intent.data. Further items of a
     * multi-share are ignored.
     */
    private fun firstStream(intent: Intent): Uri? {
        val clipUri = intent.clipData
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.uri

        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            return uris?.firstOrNull() ?: clipUri
        }

        val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            // The safe cast turns a non-Uri extra into null rather than throwing.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        return streamUri ?: clipUri ?: intent.data
    }

    private fun resolvedMimeType(intent: Intent, source: Uri): String {
        val contentTypes = mutableListOf<String>()
        context.contentResolver.getType(source)?.lowercase()?.let(contentTypes::add)
        intent.type?.lowercase()?.let(contentTypes::add)
        contentTypes.firstOrNull { it.startsWith("image/") || it.startsWith("video/") }?.let { return it }

        // A thrown query, an empty cursor or a null display name all fall back to the URI's last
        // path segment.
        val fileName = runCatching {
            context.contentResolver.query(
                source,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    return@use null
                }
                cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
        }.getOrNull() ?: source.lastPathSegment.orEmpty()
        // A name without a dot yields an empty string, which takeIf turns into null.
        val extension = fileName.substringAfterLast('.', "")
            .lowercase()
            .takeIf { it.isNotBlank() }
        val extensionMimeType = extension
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?.lowercase()
        if (extensionMimeType?.startsWith("image/") == true || extensionMimeType?.startsWith("video/") == true) {
            return extensionMimeType
        }

        return contentTypes.firstOrNull()
            ?: "application/octet-stream"
    }

    /**
     * Mutates the activity's intent in place, so a second consumePendingShare sees no send action
     * and resolves null.
     */
    private fun clearShareIntent(intent: Intent) {
        intent.action = null
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.type = null
    }
}
