/*
 * Bridges the app's JavaScript side to Android sharing. It reads what ShareInbox has staged,
 * pushes device entries to the direct-share shortcuts, opens the share chooser, and opens document
 * and folder pickers. A pick stores its promise in a slot, and onActivityResult uses the request
 * code to find that slot, clears it and then settles the promise. A picked folder is copied on a
 * worker thread. The copy lists the tree parents first, checks free cache space, then rebuilds the
 * tree under a fresh cache folder and deletes that folder on any failure.
 */
package dev.telnotor.daak.share

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import dev.telnotor.daak.shortcuts.DirectShareShortcuts
import share.react.ShareInbox
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.ceil
import org.json.JSONArray

@ReactModule(name = DaakShareModule.NAME)
class DaakShareModule(
  private val ctx: ReactApplicationContext,
) : NativeDaakShareSpec(ctx), ActivityEventListener {

  // Held while a system picker is up; resolved in onActivityResult.
  private var pickPromise: Promise? = null
  /**
   * This slot is separate from pickPromise, so a document pick and a folder pick can be pending at
   * the same time.
   */
  private var folderPromise: Promise? = null

  init {
    // Registering here lets onActivityResult receive picker results for as long as this module
    // lives; nothing here removes the listener.
    ctx.addActivityEventListener(this)
  }

  override fun getName(): String = NAME

  override fun consumePendingInbox(promise: Promise) {
    promise.resolve(ShareInbox.INSTANCE.readBatchesJson(ctx))
  }

  override fun consumeIntentSends(promise: Promise) {
    promise.resolve(ShareInbox.INSTANCE.readIntentSendsJson(ctx))
  }

  override fun updateShortcutTargets(devicesJson: String, promise: Promise) {
    try {
      // Called reflectively; a missing class still resolves cleanly.
      val sync = DirectShareShortcuts::class.java.getMethod("sync", Context::class.java, List::class.java)
      // The method is invoked with a null receiver, so sync is called as a static method.
      // parseDevices runs first, so malformed JSON ends in the Throwable branch.
      sync.invoke(null, ctx, parseDevices(devicesJson))
      promise.resolve(null)
    } catch (_: ClassNotFoundException) {
      promise.resolve(null)
    } catch (t: Throwable) {
      // Any other failure, whether from bad JSON or from inside sync, is reported only as
      // E_SHORTCUTS; the cause is dropped.
      promise.reject("E_SHORTCUTS", "the share shortcuts did not update")
    }
  }

  override fun pickDocuments(allowMultiple: Boolean, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "no foreground activity")
      return
    }
    // One pick at a time: a second one would take the slot that hands the first one's result back.
    if (pickPromise != null) {
      promise.reject("E_BUSY", "a pick is already in progress")
      return
    }
    // The slot is filled before the picker starts, so onActivityResult can find it under request
    // code PICK.
    pickPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      // With false, the single document comes back in data.data; with true, several may arrive in
      // clipData.
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
    }
    activity.startActivityForResult(intent, PICK)
  }

  override fun pickFolder(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "no foreground activity")
      return
    }
    if (folderPromise != null) {
      promise.reject("E_BUSY", "a pick is already in progress")
      return
    }
    folderPromise = promise
    try {
      activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
    } catch (t: Throwable) {
      // Clearing the slot lets the next pickFolder call go ahead instead of failing with E_BUSY.
      folderPromise = null
      promise.reject("E_PICK", "the folder picker did not open")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      PICK_FOLDER -> {
        // A result with no pending promise is ignored. The slot is cleared before the copy starts,
        // so a new folder pick may begin while this copy is still running.
        val promise = folderPromise ?: return
        folderPromise = null
        // A cancelled pick, or one that returns no URI, resolves to null instead of rejecting.
        val picked = if (resultCode == Activity.RESULT_OK && data != null) data.data else null
        if (picked == null) {
          promise.resolve(null)
          return
        }
        // Copying a whole tree can take a while, so it runs off the main thread.
        thread(name = "daak-pick-folder") {
          try {
            promise.resolve(copyPickedFolder(picked).absolutePath)
          } catch (e: PickError) {
            // PickError codes reach JavaScript unchanged, for example EMPTY, or NO_SPACE with the
            // message NO_SPACE:1100.
            promise.reject(e.code, e.message)
          } catch (t: Throwable) {
            // Only the exception's class name is logged, not its message.
            Log.w(NAME, "E_COPY: the picked folder could not be copied: " + t.javaClass.simpleName)
            promise.reject("E_COPY", "the folder could not be copied")
          }
        }
      }
      PICK -> {
        val promise = pickPromise ?: return
        pickPromise = null

        val out = Arguments.createArray()
        try {
          if (resultCode == Activity.RESULT_OK && data != null) {
            // Copy each picked document into the inbox.
            data.clipData?.let { clip ->
              for (i in 0 until clip.itemCount) {
                // clipData is checked first; when it is present, the elvis branch is skipped and
                // data.data is never read, so no document is copied twice.
                val uri = clip.getItemAt(i).uri
                out.pushString(ShareInbox.INSTANCE.copyUriToInbox(ctx, uri).absolutePath)
              }
            } ?: data.data?.let { uri ->
              out.pushString(ShareInbox.INSTANCE.copyUriToInbox(ctx, uri).absolutePath)
            }
          }
        } catch (_: Throwable) {
          // One failing item rejects the whole pick. Copies already made for earlier items are not
          // removed here.
          promise.reject("E_COPY", "a picked document could not be copied")
          return
        }
        // A cancelled pick resolves to an empty array.
        promise.resolve(out)
      }
    }
  }

  override fun onNewIntent(intent: Intent) = Unit

  override fun present(text: String?, paths: ReadableArray?, mime: String?, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "no foreground activity")
      return
    }
    val uris = paths?.toArrayList()?.map { uriFor(it as String) } ?: emptyList()
    val inferred = uris.map { ctx.contentResolver.getType(it) }.distinct()
    // Without an explicit type, use the one type all items share, else any.
    val resolvedMime = mime?.takeIf(String::isNotEmpty) ?: inferred.singleOrNull() ?: "*/*"

    // Two or more URIs use SEND_MULTIPLE. Zero or one use SEND, so a text-only share carries no
    // stream extra.
    val send = if (uris.size > 1) {
      Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = resolvedMime
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        text?.takeIf(String::isNotEmpty)?.let { putExtra(Intent.EXTRA_TEXT, it) }
      }
    } else {
      Intent(Intent.ACTION_SEND).apply {
        type = resolvedMime
        if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0])
        text?.takeIf(String::isNotEmpty)?.let { putExtra(Intent.EXTRA_TEXT, it) }
      }
    }
    // Let the receiving app read the shared URIs.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Putting every URI into ClipData lets the read-grant flag cover all of them, not only the
    // first stream.
    uris.firstOrNull()?.let { first ->
      send.clipData = ClipData.newRawUri(null, first).apply {
        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
      }
    }

    try {
      activity.startActivity(Intent.createChooser(send, "Share via"))
    } catch (t: Throwable) {
      promise.reject("E_SHARE", "the share sheet did not open")
      return
    }
    // This resolves once the chooser is launched, not when the user finishes sharing.
    promise.resolve(null)
  }

  // The module emits no events; these only satisfy the spec.
  override fun addListener(eventName: String) = Unit

  override fun removeListeners(count: Double) = Unit

  // Copies a picked document tree into a fresh cache folder and returns the
  // copied root. The whole cache folder is removed again on any failure.
  private fun copyPickedFolder(tree: Uri): File {
    val rootId = DocumentsContract.getTreeDocumentId(tree)
    val rootDoc = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
    val rootName = safeName(queryName(rootDoc) ?: "folder")
    // Each pick gets its own UUID folder under cacheDir/daak-send. The root takes the tree's
    // display name, or "folder" when the query yields none.
    val stage = File(File(ctx.cacheDir, "daak-send"), UUID.randomUUID().toString())
    val root = File(stage, rootName)
    try {
      val entries = ArrayList<TreeEntry>()
      listTree(tree, rootId, emptyList(), entries)
      val files = entries.filter { !it.isDir }
      // A tree holding only folders, or nothing at all, is rejected with EMPTY.
      if (files.isEmpty()) {
        throw PickError("EMPTY", "EMPTY")
      }
      // Ask for some headroom beyond the plain total size.
      val needed = ceil(files.sumOf { it.size } * 1.1).toLong()
      if (StatFs(ctx.cacheDir.path).availableBytes < needed) {
        throw PickError("NO_SPACE", "NO_SPACE:$needed")
      }
      if (!root.mkdirs()) {
        throw IOException("could not make the copy folder")
      }
      // listTree emits parents before their children, so a file's folder always exists by the time
      // the file is written.
      for (entry in entries) {
        var target = root
        for (part in entry.parts) {
          target = File(target, part)
        }
        if (entry.isDir) {
          // Two sibling folders with the same name would merge into one, so the duplicate is
          // rejected instead.
          if (target.exists()) {
            throw PickError("E_COPY", "two folders have the same name")
          }
          if (!target.mkdirs()) {
            throw IOException("could not make a folder")
          }
          continue
        }
        // This check also keeps a file from overwriting an earlier item of the same name.
        if (target.exists()) {
          throw IOException("two items have the name " + entry.parts.last())
        }
        val input = ctx.contentResolver.openInputStream(entry.uri)
          ?: throw IOException("could not open " + entry.parts.last())
        input.use { src ->
          FileOutputStream(target).use { dst -> src.copyTo(dst) }
        }
      }
      return root
    } catch (t: Throwable) {
      // Deleting stage, not just root, also removes the UUID folder. The error is rethrown as-is,
      // so PickError codes survive.
      stage.deleteRecursively()
      throw t
    }
  }

  // Walks the tree depth-first, parents before their children.
  private fun listTree(tree: Uri, parentId: String, parts: List<String>, out: MutableList<TreeEntry>) {
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
    val projection = arrayOf(
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE,
    )
    // The cursor is fully read and closed before recursion starts, so only one cursor is open at a
    // time. A null query result becomes an IOException, which surfaces as E_COPY.
    val rows = ctx.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
      buildList<TreeEntry> {
        while (cursor.moveToNext()) {
          val id = cursor.getString(0)
          val docUri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
          val name = cursor.getString(1) ?: ""
          // Only MIME_TYPE_DIR counts as a folder; every other type is copied as a file.
          val isDir = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
          // A missing size counts as 0, which only weakens the space check.
          val size = if (cursor.isNull(3)) 0L else cursor.getLong(3)
          add(TreeEntry(docUri, id, parts + safeName(name), isDir, size))
        }
      }
    } ?: throw IOException("could not list a folder in the tree")
    for (row in rows) {
      out.add(row)
      if (row.isDir) {
        listTree(tree, row.id, row.parts, out)
      }
    }
  }

  /**
   * Returns null when the query yields no cursor or no row.
   */
  private fun queryName(uri: Uri): String? =
    ctx.contentResolver.query(
      uri,
      arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
      null,
      null,
      null,
    )?.use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) else null
    }

  // Rejects names that could escape the copy folder or are not valid file names.
  private fun safeName(name: String): String {
    // Names are checked, never altered. "a/b" or ".." throws, which aborts the whole copy as
    // E_COPY.
    if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\u0000')) {
      throw IOException("the folder holds an item with a name that is not valid")
    }
    return name
  }

  /**
   * Expects an array of objects that each hold string keys deviceId and name; a missing key throws
   * JSONException.
   */
  private fun parseDevices(json: String): List<Pair<String, String>> {
    val array = JSONArray(json)
    return (0 until array.length()).map { i ->
      val device = array.getJSONObject(i)
      device.getString("deviceId") to device.getString("name")
    }
  }

  // content:// strings pass through; plain paths go through the app's FileProvider.
  private fun uriFor(path: String): Uri =
    if (path.startsWith("content://")) Uri.parse(path)
    else FileProvider.getUriForFile(
      ctx,
      ctx.packageName + ".fileprovider",
      File(path),
    )

  /**
   * parts is the path relative to the copied root; its last element is the item's own name.
   */
  private class TreeEntry(
    val uri: Uri,
    val id: String,
    val parts: List<String>,
    val isDir: Boolean,
    val size: Long,
  )

  /**
   * code becomes the rejection code passed to JavaScript.
   */
  private class PickError(
    val code: String,
    message: String,
  ) : Exception(message)

  companion object {
    const val NAME = "DaakShare"
    // Request codes tell onActivityResult which slot to settle; results with any other code are
    // ignored.
    private const val PICK = 4711
    private const val PICK_FOLDER = 4712
  }
}
