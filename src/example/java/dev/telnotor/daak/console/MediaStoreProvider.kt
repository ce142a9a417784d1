// Stand-in for the device's media library (MediaStore's provider, authority "media"): it keeps each
// inserted row in memory and the row's bytes in a file of the app's cache. The console registers it;
// the app never does.
package dev.telnotor.daak.console

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
  private val rows = HashMap<Uri, ContentValues>()
  private var lastId = 0L

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri =
    ContentUris.withAppendedId(uri, ++lastId).also { rows[it] = ContentValues(values) }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
    rows[uri]?.let { it.putAll(values); 1 } ?: 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = if (rows.remove(uri) != null) 1 else 0

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))

  override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

  companion object {
    fun register(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }
}
