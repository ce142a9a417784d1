package dev.telnotor.daak.tellarix

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule

import java.io.File
import java.nio.file.Files

import kotlin.concurrent.thread

/**
 * File-path helpers for the app: app directories, moving received files into a
 * user-chosen SAF folder, saving media to the library, opening files, and cleanup of
 * picked copies and empty download folders.
 */
@ReactModule(name = DaakTellaRixModule.NAME)
class DaakTellaRixModule(reactContext: ReactApplicationContext) :
  NativeDaakTellaRixSpec(reactContext), ActivityEventListener {

  init { reactApplicationContext.addActivityEventListener(this) }

  override fun getName(): String = NAME

  private fun dataDir(): File = File(reactApplicationContext.filesDir, "daak")

  private fun resolve(promise: Promise, block: () -> Any?) {
    // Every failure is turned into the same generic rejection, and the cause is dropped; a null
    // from the block resolves as null.
    try { promise.resolve(block()) } catch (_: Throwable) {
      promise.reject("E_TELLARIX", "the file operation did not complete")
    }
  }

  @ReactMethod
  override fun appGroupDir(promise: Promise) { resolve(promise) { "" } }

  @ReactMethod
  override fun fileSizes(paths: ReadableArray, promise: Promise) {
    resolve(promise) {
      val out = com.facebook.react.bridge.WritableNativeArray()
      for (i in 0 until paths.size()) {
        val f = File(paths.getString(i) ?: "")
        // Anything that is not a regular file gets null, so results stay index-aligned with the
        // input paths.
        if (f.isFile) out.pushDouble(f.length().toDouble()) else out.pushNull()
      }
      out
    }
  }

  @ReactMethod
  override fun folderStats(path: String, promise: Promise) {
    // The walk runs on its own thread, so large trees do not block the caller.
    thread(name = "daak-folder-stats") {
    try {
      val root = File(path)
      // A link or a non-folder has no stats.
      if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) {
        promise.resolve(null)
      } else {
        // An explicit stack keeps deep input from chasing the thread stack.
        val stack = mutableListOf(root)
        var files = 0L
        var bytes = 0L
        while (stack.isNotEmpty()) {
          val children = stack.removeAt(stack.lastIndex).listFiles()
          // An unreadable folder makes the total unknown, so no partial sum is reported.
          if (children == null) {
            promise.resolve(null)
            return@thread
          }
          for (child in children) {
            // Links are skipped so the walk stays inside the folder.
            if (Files.isSymbolicLink(child.toPath())) continue
            if (child.isDirectory) stack.add(child)
            else if (child.isFile) {
              files += 1
              bytes += child.length()
            }
          }
        }
        promise.resolve(
          Arguments.createMap().apply {
            // JS numbers are doubles, so totals above 2^53 bytes lose precision.
            putDouble("files", files.toDouble())
            putDouble("bytes", bytes.toDouble())
          },
        )
      }
    } catch (_: Throwable) {
      promise.reject("E_TELLARIX", "the file operation did not complete")
    }
    }
  }

  @ReactMethod
  override fun sweepPickedCopies(promise: Promise) {
    // The cutoff is taken before the thread starts, so any copy touched within the second before
    // this call survives the sweep.
    val cutoff = System.currentTimeMillis() - 1000L
    thread(name = "daak-sweep-copies") {
      try {
        for (child in pickedCopiesRoot().listFiles().orEmpty()) {
          if (child.lastModified() < cutoff && !child.deleteRecursively()) {
            Log.w("DaakTellaRix", "sweep: an old folder copy could not be deleted")
          }
        }
        promise.resolve(null)
      } catch (_: Throwable) {
        promise.reject("E_SWEEP", "the old copies could not be deleted")
      }
    }
  }

  @ReactMethod override fun documentsDir(promise: Promise) { resolve(promise) { dataDir().absolutePath } }
  @ReactMethod override fun downloadsDir(promise: Promise) {
    resolve(promise) { File(dataDir(), "downloads").absolutePath }
  }

  @ReactMethod
  override fun exists(path: String, promise: Promise) {
    // content:// handles cannot be stat'ed, so they count as present.
    resolve(promise) { path.startsWith("content://") || File(path).exists() }
  }

  // SAF drop-folder state. The tree uri identifies the folder; the name is its last
  // segment, captured when the grant is taken.
  private fun prefs() =
    reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  @ReactMethod
  override fun downloadFolderName(promise: Promise) {
    resolve(promise) {
      // If no name was stored, the tree URI string is shown instead.
      prefs().getString(KEY_NAME, null) ?: prefs().getString(KEY_TREE, null)
    }
  }

  // Holds the promise across the SAF picker round trip.
  private var pendingChoose: Promise? = null

  @ReactMethod
  override fun chooseDownloadFolder(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) { promise.resolve(null); return } // no visible screen
    // A second call before the picker returns is refused, so the earlier promise keeps its slot.
    if (pendingChoose != null) { promise.reject("E_BUSY", "a folder choice is already in progress"); return }
    pendingChoose = promise
    activity.startActivityForResult(
      Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
      },
      REQUEST_TREE,
    )
  }

  override fun onActivityResult(
    activity: android.app.Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    if (requestCode != REQUEST_TREE) return
    // A result with no pending promise is ignored. Clearing the promise before resolving makes
    // sure it is settled only once.
    val promise = pendingChoose ?: return
    pendingChoose = null
    val treeUri = if (resultCode == android.app.Activity.RESULT_OK) data?.data else null
    if (treeUri == null) { promise.resolve(null); return } // cancelled
    try {
      // A persistable grant keeps access to the folder after the app restarts. Only read and write
      // are asked for.
      reactApplicationContext.contentResolver.takePersistableUriPermission(
        treeUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
      )
      // Only the text after the last '/' of the tree's last segment is kept. For example,
      // "primary:Download/Daak" gives "Daak".
      val name = treeUri.lastPathSegment?.substringAfterLast('/')
      prefs().edit().putString(KEY_TREE, treeUri.toString()).putString(KEY_NAME, name).apply()
      promise.resolve(name)
    } catch (_: Throwable) {
      promise.reject("E_TREE", "could not keep that folder")
    }
  }

  override fun onNewIntent(intent: Intent) {}

  @ReactMethod
  override fun clearDownloadFolder(promise: Promise) {
    // Only the stored choice is forgotten here. The persisted URI grant is not released.
    resolve(promise) { prefs().edit().remove(KEY_TREE).remove(KEY_NAME).apply(); null }
  }

  // The provider's declared type, or a wildcard when it has none.
  private fun typeFor(uri: android.net.Uri): String {
    // Without a declared type, the wildcard lets any viewer offer to open the file.
    return reactApplicationContext.contentResolver.getType(uri) ?: "*/*"
  }

  @ReactMethod
  override fun openFile(path: String, promise: Promise) {
    reveal(path, promise)
  }

  @ReactMethod
  override fun reveal(path: String, promise: Promise) {
    try {
      // A content:// URI goes to the Intent as itself; FileProvider is for file paths only.
      if (path.startsWith("content://")) {
        val uri = android.net.Uri.parse(path)
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, typeFor(uri))
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Checking for a handler first turns "no app can open this" into false instead of a thrown
        // exception.
        if (intent.resolveActivity(reactApplicationContext.packageManager) == null) {
          promise.resolve(false)
        } else {
          // NEW_TASK is required because the activity is started from the application context, not
          // from an activity.
          reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          promise.resolve(true)
        }
        return
      }
      val src = File(path)
      if (!src.exists()) { promise.resolve(false); return }
      // getUriForFile throws for a path outside the provider's configured roots, and that throw
      // becomes a rejection.
      val uri = androidx.core.content.FileProvider.getUriForFile(
        reactApplicationContext, AUTHORITY, src,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, typeFor(uri))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      val canHandle = intent.resolveActivity(reactApplicationContext.packageManager) != null
      if (!canHandle) { promise.resolve(false); return }
      reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.reject("E_TELLARIX", "the file operation did not complete")
    }
  }

  companion object {
    const val NAME = "DaakTellaRix"
    /**
     * This request code marks the picker's result in onActivityResult. Other results are ignored.
     */
    private const val REQUEST_TREE = 47011
    private const val PREFS = "daak.tellarix"
    private const val KEY_TREE = "downloadFolderTree"
    private const val KEY_NAME = "downloadFolderName"
    const val AUTHORITY = "dev.telnotor.daak.fileprovider"
  }

  /**
   * Photo-library access status: "granted" on API 29+, where MediaStore inserts need no
   * permission, "unavailable" below that.
   */
  @ReactMethod
  override fun photosAccessStatus(promise: Promise) {
    resolve(promise) {
      // API 29 is where MediaStore inserts into shared collections stop needing storage
      // permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "granted" else "unavailable"
    }
  }

  /**
   * Resolves true on API 29+, where scoped storage needs no runtime permission, and
   * false below that. No dialog is shown.
   */
  @ReactMethod
  override fun requestPhotosAccess(promise: Promise) {
    resolve(promise) {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
  }

  /**
   * Saves each path to the media library, album by album from the parallel array, and
   * resolves with the new content:// URI per item, or the original path where saving
   * did not happen.
   */
  @ReactMethod
  override fun saveToLibrary(paths: ReadableArray, albums: ReadableArray, promise: Promise) {
    try {
      // A null entry becomes "", which fails the exists check and comes back as "".
      val src = (0 until paths.size()).map { paths.getString(it) ?: "" }
      // Each item falls back to its own path, so one failure does not fail the batch.
      val out = ArrayList<String>(src.size)
      for ((i, path) in src.withIndex()) {
        out.add(
          try { saveOne(path, parallelAt(albums, i)) } catch (_: Throwable) { path },
        )
      }
      try { pruneEmptyDirs(src) } catch (e: Throwable) {
        // A failed cleanup is logged, not reported as a failed save.
        Log.w("DaakTellaRix", "the empty folders could not be removed: ${e.javaClass.simpleName}")
      }
      promise.resolve(writable(out))
    } catch (_: Throwable) {
      promise.reject("E_TELLARIX", "the file operation did not complete")
    }
  }

  /**
   * Saves one image or video to MediaStore and returns its content:// URI, or the
   * original path unchanged when it cannot. The album becomes a subfolder of
   * Pictures/Daak or Movies/Daak.
   */
  private fun saveOne(source: String, album: String): String {
    // RELATIVE_PATH and IS_PENDING only exist from API 29, so older devices keep the original
    // path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return source

    val file = File(source)
    if (!file.exists()) return source

    // The MIME type comes only from the extension, so a file with an unknown or missing extension
    // is never saved to the library.
    val mime = guessMime(file.name)
    val (collection, tier) = when {
      mime.startsWith("image/") ->
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
      mime.startsWith("video/") ->
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
      // Only images and videos go to the library.
      else -> return source
    }

    val resolver = reactApplicationContext.contentResolver
    // Albums are split on " / ". For example, "Trips / Beach" gives Pictures/Daak/Trips/Beach, and
    // "." or ".." parts are dropped.
    val folder = safeParts(album.split(" / ")).joinToString("/")

    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.MIME_TYPE, mime)
      put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        if (folder.isEmpty()) "$tier/Daak" else "$tier/Daak/$folder",
      )
      // Pending keeps the item hidden from other apps until it is fully written.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    // If insert returns null, nothing was written and the source is left untouched.
    val uri = resolver.insert(collection, values) ?: return source
    return try {
      resolver.openOutputStream(uri)?.use { out ->
        file.inputStream().use { it.copyTo(out) }
      } ?: error("no output stream")

      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      // Exactly one row must change. Anything else counts as a failure, and the half-made row is
      // deleted.
      if (resolver.update(uri, values, null, null) != 1) error("pending not cleared")

      // The source is removed only after the item is visible. If the delete fails, the save still
      // counts.
      if (!file.delete()) Log.w("DaakTellaRix", "saved item but could not delete source")
      uri.toString()
    } catch (_: Throwable) {
      // A half-written row is removed; the source file stays where it was.
      try {
        resolver.delete(uri, null, null)
      } catch (_: Throwable) {}
      source
    }
  }

  private fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "heic" -> "image/heic"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    "mp4" -> "video/mp4"
    "m4v" -> "video/x-m4v"
    "mov" -> "video/quicktime"
    "mkv" -> "video/x-matroska"
    "3gp" -> "video/3gpp"
    "mp3" -> "audio/mpeg"
    "pdf" -> "application/pdf"
    "zip" -> "application/zip"
    "txt" -> "text/plain"
    "json" -> "application/json"
    else -> "application/octet-stream"
  }

  /**
   * Removes the folders a moved file left empty, climbing from the file's parent but
   * never reaching or leaving the downloads directory. content:// entries are skipped.
   */
  private fun pruneEmptyDirs(paths: List<String>) {
    val ceiling = File(dataDir(), "downloads").canonicalFile.toPath()
    for (path in paths) {
      if (path.isEmpty() || path.startsWith("content://")) continue
      // The canonical parent is used so the climb compares resolved paths against the canonical
      // ceiling.
      var dir = runCatching { File(path).canonicalFile.parentFile }.getOrNull()
      while (dir != null) {
        val here = dir.toPath()
        // Strict containment. Deleting on a wrong base path is unrecoverable.
        if (!here.startsWith(ceiling) || here == ceiling) break
        val children = dir.list() ?: break
        // The climb stops at the first folder that is not empty or cannot be deleted, so folders
        // higher up are left alone.
        if (children.isNotEmpty() || !dir.delete()) break
        dir = dir.parentFile
      }
    }
  }

  // A slot past the end or holding null reads as "".
  private fun parallelAt(array: ReadableArray, i: Int): String =
    if (i < array.size()) array.getString(i) ?: "" else ""

  /**
   * Builds the string array handed back to JS.
   */
  private fun writable(items: List<String>) = com.facebook.react.bridge.WritableNativeArray()
    .also { arr -> items.forEach { arr.pushString(it) } }

  /**
   * Moves each file into the chosen SAF folder, under the parallel subdir, and resolves
   * with the new document URI per file, or the original path where the move did not
   * happen. Without a chosen folder the paths come back unchanged.
   */
  @ReactMethod
  override fun moveReceivedFiles(
    paths: ReadableArray,
    subdirs: ReadableArray,
    promise: Promise,
  ) {
    try {
      val src = (0 until paths.size()).map { paths.getString(it) ?: "" }
      val tree = prefs().getString(KEY_TREE, null)?.let(android.net.Uri::parse)
      // No folder chosen: hand the paths back unchanged.
      if (tree == null) {
        promise.resolve(writable(src))
      } else {
        // The document URI of the granted tree's root folder.
        val root = DocumentsContract.buildDocumentUriUsingTree(
          tree,
          DocumentsContract.getTreeDocumentId(tree),
        )
        val resolver = reactApplicationContext.contentResolver
        val dirUris = HashMap<String, android.net.Uri?>()
        val roots = HashMap<String, String>()
        val out = ArrayList<String>(src.size)
        for ((i, path) in src.withIndex()) {
          val file = File(path)
          // A missing or empty path is passed back as it is, and the output stays index-aligned
          // with the input.
          if (path.isEmpty() || !file.exists()) { out.add(path); continue }
          try {
            val sub = parallelAt(subdirs, i)
            val parts = safeParts(sub.split("/"))
            // A subdir starting with "/" marks a synthetic root, which keeps its name as given.
            val top = withRoot(tree, root, parts, sub.startsWith("/"), roots)
            val key = top.joinToString("/")
            // Null is cached too, so a folder that cannot be made is tried once per key.
            val dir = if (dirUris.containsKey(key)) dirUris[key] else {
              safDir(tree, root, top).also { dirUris[key] = it }
            }
            val created = dir?.let {
              DocumentsContract.createDocument(resolver, it, guessMime(file.name), file.name)
            }
            if (created != null) {
              var copied = false
              // A null stream leaves copied false, so the file falls through and keeps its
              // original path; the empty or partial document is then removed again.
              try {
                resolver.openOutputStream(created)?.use { o ->
                  file.inputStream().use { it.copyTo(o) }
                  copied = true
                }
              } finally {
                if (!copied) DocumentsContract.deleteDocument(resolver, created)
              }
              // The source is deleted only after the copy stream closes. If the delete fails, the
              // file is still reported at its new URI.
              if (copied) { file.delete(); out.add(created.toString()); continue }
            }
            out.add(path)
          } catch (_: Throwable) {
            // A failed file keeps its original path; the rest of the batch goes on.
            out.add(path)
          }
        }
        // A failed cleanup is logged, not reported as a failed move.
        try { pruneEmptyDirs(src) } catch (e: Throwable) {
          Log.w("DaakTellaRix", "the empty folders could not be removed: ${e.javaClass.simpleName}")
        }
        promise.resolve(writable(out))
      }
    } catch (_: Throwable) {
      promise.reject("E_TELLARIX", "the file operation did not complete")
    }
  }

  /**
   * Where picked items are copied in the cache, and the only tree discardPickedCopy
   * deletes from.
   */
  private fun pickedCopiesRoot(): File =
    File(reactApplicationContext.cacheDir, "daak-send")

  // Deletes a picked copy, but only when the path lies inside the picked-copy tree.
  @ReactMethod
  override fun discardPickedCopy(path: String, promise: Promise) {
    thread(name = "daak-discard-copy") {
      try {
      val root = pickedCopiesRoot()
      // The root is created first so its canonical path can be worked out even before any copy
      // exists.
      root.mkdirs()
      val base = root.canonicalFile.toPath()
      val target = File(path).canonicalFile.toPath()
      // Containment alone would accept the root itself, whose delete is recursive.
      if (!target.startsWith(base) || target == base) {
        promise.reject("E_NOT_PICKED_COPY", "the path is not a copy under daak-send")
        return@thread
      }
      // Deletes the whole top-level entry under the root that holds the path.
      val dir = base.resolve(base.relativize(target).getName(0)).toFile()
      if (!dir.exists()) { promise.resolve(null); return@thread }
      if (!dir.deleteRecursively()) promise.reject("E_DISCARD", "the copy could not be deleted")
      else promise.resolve(null)
      } catch (_: Throwable) {
        promise.reject("E_DISCARD", "the copy could not be deleted")
      }
    }
  }

  private fun safeParts(parts: List<String>): List<String> =
    parts.filter { it.isNotEmpty() && it != "." && it != ".." }

  // Returns the parts with the top component replaced by the name assigned to it. A
  // synthetic root keeps its name and has its own map slot; any other top name is made
  // unique against the entries under the granted root and the names already assigned.
  private fun withRoot(
    tree: android.net.Uri,
    root: android.net.Uri,
    parts: List<String>,
    synthetic: Boolean,
    roots: HashMap<String, String>,
  ): List<String> {
    // With no parts the key is empty, and the file goes straight into the granted root.
    if (parts.isEmpty()) return parts
    val topName = parts[0]
    // The "/" prefix gives a synthetic root and a plain top name of the same text separate slots,
    // so "/a" and "a" never share an assigned name.
    val mapKey = if (synthetic) "/$topName" else topName

    val name = roots[mapKey] ?: run {
      if (synthetic) {
        topName // synthetic roots don't need collision checks
      } else {
        // Names already handed out in this batch count as taken, so two different top names can
        // never end up with the same folder.
        freeName(tree, root, topName, roots.values.toSet())
      }
    }.also { roots[mapKey] = it }

    return listOf(name) + parts.drop(1)
  }

  private fun freeName(
    tree: android.net.Uri,
    root: android.net.Uri,
    name: String,
    taken: Set<String>,
  ): String {
    // Names already present under root
    val names = mutableListOf<String>()
    val kids = DocumentsContract.buildChildDocumentsUriUsingTree(
      tree, DocumentsContract.getDocumentId(root),
    )
    reactApplicationContext.contentResolver.query(
      kids, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
    )?.use { c -> while (c.moveToNext()) c.getString(0)?.let(names::add) }

    // Clashes are checked against both this batch's assigned names and the entries already under
    // the root.
    fun clash(n: String): Boolean = taken.any { it.equals(n, true) } ||
      names.any { it.equals(n, true) }

    var out = name
    var i = 1
    // Matching ignores case. If "Photos" and "photos-1" already exist, the result is "Photos-2".
    while (clash(out)) out = "$name-${i++}"
    return out
  }

  // Returns the leaf directory URI, creating any missing SAF directory components
  // along the way. Results are memoized by the caller, keyed by the joined parts.
  private fun safDir(
    tree: android.net.Uri,
    root: android.net.Uri,
    parts: List<String>,
  ): android.net.Uri? {
    val resolver = reactApplicationContext.contentResolver
    var cur = root
    for (part in parts) {
      // Find an existing child directory with this exact display name.
      val kids = DocumentsContract.buildChildDocumentsUriUsingTree(
        tree, DocumentsContract.getDocumentId(cur),
      )
      var found: android.net.Uri? = null
      resolver.query(
        kids,
        arrayOf(
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_MIME_TYPE,
        ),
        null, null, null,
      )?.use { c ->
        while (found == null && c.moveToNext()) {
          // Only a directory whose name matches exactly, case included, is reused. A file with the
          // same name does not count.
          if (c.getString(1) == part &&
            c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
          ) {
            found = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
          }
        }
      }
      // Create a missing component; on failure the caller keeps the file at its
      // original path.
      cur = found ?: DocumentsContract.createDocument(
        resolver, cur, DocumentsContract.Document.MIME_TYPE_DIR, part,
      ) ?: return null
    }
    return cur
  }
}
