/*
 * Exercises the DaakNotify and DaakSystemNotify modules through console scripts and the shadow
 * NotificationManager. run clears the captured output, runs a trimmed script and returns what it
 * printed, and assertSays then looks for the expected lines in it. Scripts also use console
 * commands such as notifications off, permission denied and tap, and the tests read their effects
 * back from the printed lines and the posted notifications. Notifications are looked up by the
 * hashCode of their string id.
 */
package dev.telnotor.daak.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import dev.telnotor.daak.console.Console

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))
  private val manager = shadowOf(console.app.getSystemService(NotificationManager::class.java))

  private fun run(script: String): String {
    text.reset()
    console.run(script.trimIndent())
    return text.toString()
  }

  private fun assertSays(out: String, vararg lines: String) = lines.forEach { assertTrue(out, out.contains(it)) }

  /**
   * Writes a 40 by 30 PNG into the app's files folder so that a saved path points to a real image.
   */
  private fun photo(): File =
    File(console.app.filesDir, "photo.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

  @Test
  fun postUsesTheFirstSavedImageAsLargeIconOnItsChannelAndCancelRemovesIt() {
    run(
      """
      DaakNotify.post t1 Failed "photo.png to Ana" daak.failed {"savedPaths":["/notes.txt","${photo().path}"]}
      DaakNotify.post t2 Received "notes.txt from Ana" other {"savedPaths":["/notes.txt"]}
      """,
    )
    // The first saved path is not an image, so the large icon comes from the photo, which is 40
    // pixels wide.
    val failed = manager.getNotification("t1".hashCode())!!
    assertEquals("daak.failed", failed.channelId)
    assertEquals(40, failed.getLargeIcon().bitmap.width)
    // An unknown category falls back to the received channel, and with no image among the saved
    // paths there is no large icon.
    val received = manager.getNotification("t2".hashCode())!!
    assertEquals("daak.received", received.channelId)
    assertNull(received.getLargeIcon())
    assertSays(run("DaakNotify.cancel t1"), "DaakNotify.cancel resolved null")
    assertNull(manager.getNotification("t1".hashCode()))
  }

  @Test
  fun postResolvesWithoutPostingWhileNotificationsAreOff() {
    // While notifications are off, post still resolves but nothing is posted.
    assertSays(run("notifications off\nDaakNotify.post t1 a b daak.received {}"), "DaakNotify.post resolved null")
    assertEquals(0, manager.size())
  }

  @Test
  fun registerCategoriesCreatesBothChannelsAndRejectsANonArray() {
    // A JSON array is accepted and an object is rejected; both channels exist afterwards.
    val out = run("DaakNotify.registerCategories \"[]\"\nDaakNotify.registerCategories \"{}\"")
    assertSays(out, "DaakNotify.registerCategories resolved null", "DaakNotify.registerCategories rejected E_NOTIFY")
    assertEquals(setOf("daak.received", "daak.failed"), manager.notificationChannels.map { it.id }.toSet())
  }

  @Test
  fun requestPermissionAsksOnlyWhenOffAndAnActivityCanAsk() {
    // With notifications on, the answer is true without asking; when they are off, it asks for
    // POST_NOTIFICATIONS and reports the denial; with no current activity it answers false without
    // asking.
    assertSays(run("DaakNotify.requestPermission"), "DaakNotify.requestPermission resolved true")
    val out = run("notifications off\nDaakNotify.requestPermission\npermission denied")
    assertSays(out, "asked for android.permission.POST_NOTIFICATIONS", "DaakNotify.requestPermission resolved false")
    console.host.reactContext.setCurrentActivity(null)
    val alone = run("DaakNotify.requestPermission")
    assertSays(alone, "DaakNotify.requestPermission resolved false")
    assertFalse(alone, alone.contains("asked"))
  }

  @Test
  fun tappedOpenIsStoredAndTakenOnceOrEmittedWhileJsListens() {
    // The first tap is stored and taken once, so the second consume gets the empty string. While a
    // listener is registered, the tap is emitted as an event instead and nothing is stored. Each
    // tap starts MainActivity.
    val out = run(
      """
      DaakNotify.post t1 a b daak.received {"savedPaths":[]}
      tap t1
      DaakNotify.consumePendingAction
      DaakNotify.consumePendingAction
      DaakNotify.addListener DaakNotifyEvent
      tap t1
      DaakNotify.removeListeners 1
      DaakNotify.consumePendingAction
      """,
    )
    val open = """{"action":"daak.open","payload":"{\"savedPaths\":[]}"}"""
    assertSays(out, "DaakNotify.consumePendingAction resolved ${org.json.JSONObject.quote(open)}", "event DaakNotifyEvent $open")
    // Exactly two empty results: the second consume, and the one after the listener was removed.
    assertEquals(2, out.split("consumePendingAction resolved \"\"").size - 1)
    assertEquals(2, out.split("started dev.telnotor.daak.MainActivity").size - 1)
  }

  @Test
  fun shareActionOffersTheSavedFilesInTheChooserAndBringsTheAppUp() {
    // The share action goes through a trampoline activity, which opens a chooser with the saved
    // file as a FileProvider content URI.
    val out = run("DaakNotify.post t1 a b daak.received {\"savedPaths\":[\"${photo().path}\"]}\ntap t1 daak.share")
    assertSays(
      out,
      "started dev.telnotor.daak.notify.ShareTrampolineActivity",
      "started android.intent.action.CHOOSER sharing [content://dev.telnotor.daak.fileprovider/files/photo.png]",
      "started dev.telnotor.daak.MainActivity",
    )
    // The console tells of the started activities newest first: the chooser is started last, on top of the app.
    assertTrue(out, out.indexOf("started android.intent.action.CHOOSER") < out.indexOf("started dev.telnotor.daak.MainActivity"))
  }

  @Test
  fun anOpenActionThroughTheReceiverReachesJsOnce() {
    run("DaakNotify.addListener DaakNotifyEvent")
    // An open action sent to the receiver starts the trampoline; creating that activity delivers
    // exactly one event, with an empty payload object, and then starts MainActivity.
    NotificationActionReceiver().onReceive(console.app, Intent().putExtra(DaakNotifyModule.EXTRA_ACTION, DaakNotifyModule.ACTION_OPEN))
    Robolectric.buildActivity(ShareTrampolineActivity::class.java, shadowOf(console.app).nextStartedActivity).create()
    assertEquals(listOf("event DaakNotifyEvent {\"action\":\"daak.open\",\"payload\":\"{}\"}"), text.toString().lines().filter { it.startsWith("event") })
    assertEquals("dev.telnotor.daak.MainActivity", shadowOf(console.app).nextStartedActivity.component!!.className)
  }

  @Test
  fun appInfoGivesVersionAndBuildOnBothModules() {
    val out = run("DaakNotify.appInfo\nDaakSystemNotify.appInfo")
    // Both modules resolve the same JSON text, quoted as a string.
    val info = org.json.JSONObject.quote("""{"version":"1.0","build":"1"}""")
    assertSays(out, "DaakNotify.appInfo resolved $info", "DaakSystemNotify.appInfo resolved $info")
  }

  @Test
  fun systemNotifyPostsFromOnePayloadAndRejectsANonObject() {
    // notify takes a single JSON object carrying the id, title, body, category and saved paths; a
    // JSON array is rejected.
    val out = run(
      """
      DaakSystemNotify.notify {"id":"s1","title":"Sent","body":"b","category":"daak.failed","savedPaths":[]}
      DaakSystemNotify.notify "[]"
      """,
    )
    assertSays(out, "DaakSystemNotify.notify resolved null", "DaakSystemNotify.notify rejected E_NOTIFY")
    val posted = manager.getNotification("s1".hashCode())!!
    assertEquals("Sent", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("daak.failed", posted.channelId)
  }
}
