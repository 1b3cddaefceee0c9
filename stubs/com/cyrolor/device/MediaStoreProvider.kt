/*
 * Stand-in for the device's media provider (authority "media"): inserted items are kept as files
 * under external storage at their RELATIVE_PATH and DISPLAY_NAME, with their columns in memory
 * (insert, openFile "r"/"w", update, delete). The start and the tests install it.
 */
package com.cyrolor.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
  class Item(val values: ContentValues) {
    val file: File
      get() = File(
        File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()),
        values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
      )
  }

  val items = linkedMapOf<Uri, Item>()
  private var nextId = 1L

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val item = Item(ContentValues(values))
    item.file.parentFile?.mkdirs()
    item.file.createNewFile()
    return ContentUris.withAppendedId(uri, nextId++).also { items[it] = item }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val item = items[uri] ?: throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val item = items[uri] ?: return 0
    values?.let(item.values::putAll)
    return 1
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val item = items.remove(uri) ?: return 0
    item.file.delete()
    return 1
  }

  /**
   * This always gives null, where the platform media provider returns a cursor over its items.
   */
  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? = null

  override fun getType(uri: Uri): String? = items[uri]?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
