/*
 * Tests DaakTellaRixModule called directly with a Promise double instead of through the Console
 * harness. `call` runs a block with a fresh Call, then alternates short waits on its latch with
 * idling the main looper until the promise settles. This way, work the module posts to the main
 * thread can complete. `value` and `list` unwrap the outcome. App paths live under filesDir/daak,
 * with received files in its downloads folder. Tree pickers are answered through Robolectric's
 * record of what the activity started. FolderDocumentsProvider and MediaStoreProvider are
 * registered to back the chosen folder and the media library.
 */
package dev.telnotor.daak.tellarix

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray

import dev.telnotor.daak.MainActivity
import dev.telnotor.daak.MainApplication
import dev.telnotor.daak.console.FolderDocumentsProvider
import dev.telnotor.daak.console.MediaStoreProvider

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaakTellaRixModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * The module is fetched by name from the React host, the same instance the app uses.
   */
  private val module = app.reactNativeHost.getNativeModule("DaakTellaRix") as DaakTellaRixModule
  private val downloads = File(app.filesDir, "daak/downloads")

  /**
   * Records the resolved value or the reject code. Every reject overload ends in the two-argument
   * form, so the latch counts down once per settlement.
   */
  private class Call : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String, message: String?) { this.code = code; done.countDown() }
    override fun reject(code: String, throwable: Throwable?) = reject(code, "")
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  private fun call(block: (Promise) -> Unit): Call {
    val call = Call()
    block(call)
    // Each of up to 500 rounds waits 10 ms and then runs the main looper's queued tasks, so the
    // timeout is about five seconds.
    for (i in 0 until 500) {
      if (call.done.await(10, TimeUnit.MILLISECONDS)) return call
      shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    throw AssertionError("not settled")
  }

  private fun value(block: (Promise) -> Unit): Any? = call(block).value

  private fun list(block: (Promise) -> Unit) = (value(block) as ReadableArray).toArrayList()

  /**
   * Builds the ReadableArray parameters the module methods take from plain strings.
   */
  private fun array(vararg items: String) = WritableNativeArray().apply { items.forEach(::pushString) }

  private fun file(dir: File, name: String, text: String = "data") =
    File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }

  @Test
  fun pathsAndStats() {
    // appGroupDir resolves an empty string here.
    assertEquals("", value(module::appGroupDir))
    assertEquals(File(app.filesDir, "daak").path, value(module::documentsDir))
    assertEquals(downloads.path, value(module::downloadsDir))
    // A content URI is reported as existing without any lookup.
    assertEquals(true, value { module.exists("content://any/thing", it) })
    assertEquals(false, value { module.exists(File(downloads, "none").path, it) })

    val tree = File(app.cacheDir, "tree")
    val a = file(tree, "a.txt", "12345")
    file(tree, "sub/deeper/b.bin", "123")
    Files.createSymbolicLink(File(tree, "link").toPath(), a.toPath())
    // Sizes come back as doubles: 5 for the file, and null for both the folder and the missing
    // path.
    assertEquals(listOf(5.0, null, null), list { module.fileSizes(array(a.path, tree.path, "/none"), it) })
    val stats = (value { module.folderStats(tree.path, it) } as WritableMap).toHashMap()
    // Only the two regular files count, 5 + 3 = 8 bytes; the symlink to a.txt is not counted
    // again.
    assertEquals(mapOf("files" to 2.0, "bytes" to 8.0), stats)
    // Stats of a plain file resolve null.
    assertNull(value { module.folderStats(a.path, it) })
  }

  /**
   * Checks that the next started request is a tree picker, then answers it with RESULT_CANCELED
   * when tree is null or with RESULT_OK and the tree URI otherwise.
   */
  private fun answerTreePicker(activity: Activity, tree: Uri?) {
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
    shadowOf(activity).receiveResult(request.intent, if (tree == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(tree))
  }

  @Test
  fun receivedFilesMoveIntoTheChosenFolder() {
    FolderDocumentsProvider.register()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // drop is the "Drop" folder, which already contains a "Batch" subfolder.
    val drop = File(app.cacheDir, "Drop/Batch").apply { mkdirs() }.parentFile!!
    val tree = FolderDocumentsProvider.treeUri(drop)
    // Cancelling resolves null. Choosing resolves the folder's name, stores it and persists read
    // access to the tree.
    assertNull(value { module.chooseDownloadFolder(it); answerTreePicker(activity, null) })
    assertEquals("Drop", value { module.chooseDownloadFolder(it); answerTreePicker(activity, tree) })
    assertEquals("Drop", value(module::downloadFolderName))
    assertEquals(tree, app.contentResolver.persistedUriPermissions.single().uri)

    val a = file(downloads, "d1/a.txt")
    val b = file(downloads, "d1/in/b.txt", "bb")
    // Paths and folder names pair up in order: a.txt with "Batch" and b.txt with "/Batch/in",
    // while "/none" has no name and does not exist.
    val out = list { module.moveReceivedFiles(array(a.path, b.path, "/none"), array("Batch", "/Batch/in"), it) }
    val moved = listOf("Batch-1/a.txt", "Batch/in/b.txt").map { File(drop, it) }
    // a.txt lands in Batch-1 because Batch already exists, while b.txt goes into Batch/in. Moved
    // entries become document URIs with the file's path as document id, and the missing path is
    // returned unchanged.
    assertEquals(moved.map { DocumentsContract.buildDocumentUriUsingTree(tree, it.path).toString() } + "/none", out)
    assertEquals("bb", moved[1].readText())
    // The emptied source folder d1 is deleted after the move.
    assertFalse(File(downloads, "d1").exists())

    // Once the folder is cleared, there is no name, and moves return the paths unchanged and leave
    // the files in place.
    assertNull(value(module::clearDownloadFolder))
    assertNull(value(module::downloadFolderName))
    val kept = file(downloads, "d2/c.txt").path
    assertEquals(listOf(kept), list { module.moveReceivedFiles(array(kept), array("Batch"), it) })
    assertTrue(File(kept).exists())
  }

  @Test
  fun imagesAndVideosGoToTheLibraryAndTheRestStays() {
    MediaStoreProvider.register()
    assertEquals("granted", value(module::photosAccessStatus))
    assertEquals(true, value(module::requestPhotosAccess))
    val photo = file(downloads, "d2/p.jpg")
    val clip = file(downloads, "d2/c.mp4")
    val note = file(downloads, "d2/n.txt")
    // "Trips / .." is reduced to "Trips", and an empty name means no subfolder.
    val out = list { module.saveToLibrary(array(photo.path, clip.path, note.path), array("Trips / ..", ""), it) }
    // The image goes to the Images collection and the video to Video; the text file stays and
    // comes back as its path.
    assertTrue(out[0].toString(), out[0].toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
    assertTrue(out[1].toString(), out[1].toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
    assertEquals(note.path, out[2])
    // The originals of the media that were moved are deleted.
    assertFalse(photo.exists() || clip.exists())
    assertEquals("data", app.contentResolver.openInputStream(Uri.parse(out[0] as String))!!.use { it.reader().readText() })
    val inserts = shadowOf(app.contentResolver).insertStatements
    // Insert order follows the input: the photo under Pictures/Daak/Trips and the clip under
    // Movies/Daak.
    assertEquals("Pictures/Daak/Trips", inserts[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals("Movies/Daak", inserts[1].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
  }

  @Test
  fun aViewerIsStartedOnlyWhenOneCanOpenTheFile() {
    val doc = file(app.filesDir, "daak/doc.txt")
    // With no activity able to view the file, openFile resolves false.
    assertEquals(false, value { module.openFile(doc.path, it) })
    // Registers a viewer that accepts ACTION_VIEW for any type.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("viewer", "viewer.View"))
    shadowOf(app.packageManager).addIntentFilterForActivity(
      ComponentName("viewer", "viewer.View"),
      IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") },
    )
    assertEquals(true, value { module.reveal(doc.path, it) })
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    // A fileprovider URI opens as well, while a missing file still resolves false.
    assertEquals(true, value { module.openFile("content://dev.telnotor.daak.fileprovider/files/daak/doc.txt", it) })
    assertEquals(false, value { module.openFile(File(doc.parent, "gone.txt").path, it) })
  }

  @Test
  fun pickedCopiesAreSweptAndDiscardedOnlyInsideTheirFolder() {
    val copies = File(app.cacheDir, "daak-send")
    // The old copy's folder is dated a minute back; the fresh one is just written.
    val old = file(copies, "old/a.txt").parentFile!!.apply { setLastModified(System.currentTimeMillis() - 60_000) }
    val fresh = file(copies, "fresh/b.txt")
    // The sweep removes the minute-old folder and keeps the fresh one.
    assertNull(value(module::sweepPickedCopies))
    assertFalse(old.exists())
    assertTrue(fresh.exists())

    // Discarding a copy removes its whole containing folder.
    assertNull(value { module.discardPickedCopy(fresh.path, it) })
    assertFalse(fresh.parentFile!!.exists())
    val outside = file(app.cacheDir, "other/c.txt")
    // A path outside daak-send, or the daak-send folder itself, rejects E_NOT_PICKED_COPY and
    // deletes nothing.
    assertEquals("E_NOT_PICKED_COPY", call { module.discardPickedCopy(outside.path, it) }.code)
    assertEquals("E_NOT_PICKED_COPY", call { module.discardPickedCopy(copies.path, it) }.code)
    assertTrue(outside.exists())
  }
}
