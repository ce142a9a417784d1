/*
 * Tests DaakShare and DaakSystemShare through Console scripts. Covered are incoming share intents
 * and document or folder picks staged into an inbox, per-device share shortcuts, and the outgoing
 * chooser and clipboard. `run` trims the script's indent and returns every printed line except
 * echoes, so result indexes follow the order of the script lines that print. `file` writes each
 * test file with its own relative path as content. `assertCopies` can then identify copies by
 * reading them back, whatever names the module gives them.
 */
package dev.telnotor.daak.share

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ShortcutManager
import dev.telnotor.daak.console.Console
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ShareTest {
  /**
   * A fresh folder per test, outside the app's own storage.
   */
  @get:Rule val tmp = TemporaryFolder()
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))

  private fun run(script: String): List<String> {
    text.reset()
    console.run(script.trimIndent())
    return text.toString().lines().filter { !it.startsWith(">") }
  }

  /**
   * Creates the parent folders and writes the path as the content; for example, file("sub/b.txt")
   * contains "sub/b.txt".
   */
  private fun file(path: String, root: File = tmp.root) = File(root, path).apply { parentFile!!.mkdirs(); writeText(path) }

  // The JSON a call resolved to, given as a JSON string or a JSON array.
  private fun resolved(line: String) = line.substringAfter(" resolved ").let { JSONArray(if (it.startsWith("\"")) JSONArray("[$it]").getString(0) else it) }

  /**
   * Sorting makes the check independent of the order in which the module returns paths.
   */
  private fun assertCopies(names: List<String>, paths: JSONArray) =
    assertEquals(names, (0 until paths.length()).map { File(paths.getString(it)).readText() }.sorted())

  @Test
  fun shareSheetStagesIntoTheInboxOnce() {
    val out = run("""
      share {"action":"SEND_MULTIPLE","type":"text/plain","text":"hi","streams":["${file("a.txt")}","${file("b.txt")}"]}
      started
      share {"action":"SEND","type":"text/plain","text":"for abc","device":"abc"}
      share {"action":"SEND","type":"text/plain","text":"for def","shortcut":"daak.send.def"}
      share {"action":"SEND","type":"text/plain","streams":["content://dev.telnotor.daak.fileprovider/files/x"]}
      share {"action":"SEND","type":"text/plain","streams":["file://${file("own.txt", console.app.filesDir)}"]}
      DaakShare.consumePendingInbox
      DaakShare.consumeIntentSends
      DaakShare.consumePendingInbox
    """)
    // 0x4000000 is FLAG_ACTIVITY_CLEAR_TOP on the MAIN intent that opens the app. Shares aimed at
    // a device or a shortcut are queued for sending. Both the fileprovider URI and the file URI
    // into the app's own filesDir are refused as unreadable.
    assertEquals(listOf("toast Queued in Daak", "started android.intent.action.MAIN .MainActivity flags=0x4000000",
      "toast Queued for send in Daak", "toast Queued for send in Daak", "toast Couldn't read the shared content",
      "toast Couldn't read the shared content"), out.take(6))
    // out[6] is the first consumePendingInbox result: items with kind "text" or kind "file".
    val inbox = resolved(out[6])
    val items = (0 until inbox.length()).map { inbox.getJSONObject(it) }
    assertEquals(listOf("hi"), items.filter { it.getString("kind") == "text" }.map { it.getString("text") })
    assertCopies(listOf("a.txt", "b.txt"), JSONArray(items.filter { it.getString("kind") == "file" }.map { it.getString("path") }))
    val sends = resolved(out[7])
    // The shortcut id "daak.send.def" yields deviceId "def", the same as the explicit device extra
    // yields "abc".
    assertEquals(listOf("""{"kind":"intent-send","deviceId":"abc","text":"for abc"}""", """{"kind":"intent-send","deviceId":"def","text":"for def"}"""),
      (0 until sends.length()).map { sends.getJSONObject(it).toString() }.sorted())
    // A second consume returns an empty inbox, so consuming clears it.
    assertEquals("DaakShare.consumePendingInbox resolved \"[]\"", out[8])
  }

  @Test
  fun shortcutsPerDeviceUpToTheSystemMaximum() {
    val shortcuts = console.app.getSystemService(ShortcutManager::class.java)!!
    // Limits the system to two dynamic shortcuts per activity.
    shadowOf(shortcuts).setMaxShortcutCountPerActivity(2)
    val out = run("""
      DaakShare.updateShortcutTargets [{"deviceId":"a","name":"Ann"},{"deviceId":"b","name":"Bo"},{"deviceId":"c","name":"Cy"}]
      DaakShare.updateShortcutTargets [{"deviceId":"a"}]
    """)
    // Of three devices, the first update publishes only the two that fit and resolves null. The
    // later update with one entry is rejected with E_SHORTCUTS.
    assertEquals(listOf("DaakShare.updateShortcutTargets resolved null",
      "DaakShare.updateShortcutTargets rejected E_SHORTCUTS the share shortcuts did not update"), out.take(2))
    val published = shortcuts.dynamicShortcuts
    assertEquals(listOf("daak.send.a", "daak.send.b"), published.map { it.id })
    // The long label is "Send to " followed by the device name.
    assertEquals("Send to Ann", published[0].longLabel)
    val intent = published[0].intent!!
    // Each shortcut opens ShareTargetActivity with the device id in the daak.target_device extra.
    assertEquals(ShareTargetActivity::class.java.name, intent.component!!.className)
    assertEquals("a", intent.getStringExtra("daak.target_device"))
  }

  @Test
  fun pickDocumentsCopiesIntoTheInbox() {
    // Each "pick" line answers the open picker with the listed paths; a bare "pick" answers with
    // nothing.
    val out = run("""
      DaakShare.pickDocuments true
      pick "${file("a.txt")}" "${file("sub/b.txt")}"
      DaakSystemShare.pickDocuments false
      pick "${file("c.txt")}"
      DaakShare.pickDocuments false
      DaakShare.pickDocuments false
      pick
      DaakShare.pickDocuments false
      pick "${tmp.root}/gone.txt"
    """)
    // The first pick, with multiple set, copies both files, nested path included.
    assertCopies(listOf("a.txt", "sub/b.txt"), resolved(out[0]))
    assertCopies(listOf("c.txt"), resolved(out[1]))
    // The second of two back-to-back picks rejects E_BUSY. The bare pick then resolves the first
    // one with an empty list, and a path that does not exist rejects E_COPY.
    assertEquals(listOf("DaakShare.pickDocuments rejected E_BUSY a pick is already in progress", "DaakShare.pickDocuments resolved []",
      "DaakShare.pickDocuments rejected E_COPY a picked document could not be copied"), out.subList(2, 5))
    console.host.reactContext.setCurrentActivity(null)
    // Without a foreground activity the pick rejects at once.
    assertEquals("DaakShare.pickDocuments rejected E_NO_ACTIVITY no foreground activity", run("DaakShare.pickDocuments true")[0])
  }

  @Test
  fun pickFolderCopiesTheTree() {
    file("tree/a.txt")
    file("tree/sub/b.txt")
    // A folder holding only an empty subfolder, so it contains no files.
    File(tmp.root, "empty/sub").mkdirs()
    val out = run("""
      DaakShare.pickFolder
      pick "${tmp.root}/tree"
      DaakShare.pickFolder
      pick "${tmp.root}/empty"
      DaakShare.pickFolder
      pick
    """)
    // The resolved value is a JSON string naming the copied root; brackets around it let JSONArray
    // parse it.
    val root = File(JSONArray("[${out[0].substringAfter(" resolved ")}]").getString(0))
    assertEquals("tree", root.name)
    // The copy keeps the tree's structure; drop(1) skips the root itself from the walk.
    assertEquals(listOf("a.txt", "sub", "sub/b.txt"), root.walk().drop(1).map { it.relativeTo(root).path }.sorted().toList())
    assertEquals("tree/sub/b.txt", File(root, "sub/b.txt").readText())
    // A folder with no files rejects EMPTY, and a cancelled folder pick resolves null.
    assertEquals(listOf("DaakShare.pickFolder rejected EMPTY EMPTY", "DaakShare.pickFolder resolved null"), out.subList(1, 3))
    // Once StatFs reports zero blocks for cacheDir, the same tree that copied before must reject
    // NO_SPACE.
    ShadowStatFs.registerStats(console.app.cacheDir, 0, 0, 0)
    assertTrue(run("DaakShare.pickFolder\npick \"${tmp.root}/tree\"")[0].startsWith("DaakShare.pickFolder rejected NO_SPACE"))
  }

  @Test
  fun presentOpensTheChooserWithReadGrants() {
    // Files under filesDir are the ones the fileprovider serves under its files/ path.
    val files = console.app.filesDir
    val out = run("""
      DaakShare.present "hi" ["${file("a.txt", files)}","${file("b.txt", files)}"] null
      started
      DaakSystemShare.share {"text":"yo","paths":["${file("c.txt", files)}"],"mime":"image/png"}
      started
      DaakSystemShare.share "no json"
    """)
    val uri = "content://dev.telnotor.daak.fileprovider/files/"
    // 0x1 is FLAG_GRANT_READ_URI_PERMISSION on both the chooser and the inner intent. Two paths
    // give SEND_MULTIPLE with a stream list, and one path gives SEND with a single stream. The
    // type is text/plain unless mime is given, and a payload that is not JSON rejects E_SHARE.
    assertEquals(listOf("DaakShare.present resolved null",
      "started android.intent.action.CHOOSER flags=0x1 android.intent.extra.INTENT=[android.intent.action.SEND_MULTIPLE text/plain flags=0x1" +
        " android.intent.extra.STREAM=[${uri}a.txt, ${uri}b.txt] android.intent.extra.TEXT=hi] android.intent.extra.TITLE=Share via",
      "DaakSystemShare.share resolved null",
      "started android.intent.action.CHOOSER flags=0x1 android.intent.extra.INTENT=[android.intent.action.SEND image/png flags=0x1" +
        " android.intent.extra.STREAM=${uri}c.txt android.intent.extra.TEXT=yo] android.intent.extra.TITLE=Share via",
      "DaakSystemShare.share rejected E_SHARE the share payload is not valid"), out.take(5))
  }

  @Test
  fun systemShareCopiesTextAndTakesPendingFiles() {
    val out = run("""
      DaakSystemShare.copyText "secret"
      share {"action":"SEND","type":"text/plain","streams":["${file("a.txt")}"]}
      DaakSystemShare.takePendingFiles
    """)
    assertEquals("DaakSystemShare.copyText resolved null", out[0])
    // The copied text lands as the first item of the primary clip.
    assertEquals("secret", console.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    // out[2] is the takePendingFiles result; the file shared by the intent on the script line
    // before it shows up as a "file" item.
    assertEquals("file", resolved(out[2]).getJSONObject(0).getString("kind"))
  }
}
