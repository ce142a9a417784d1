/*
 * Runs the Daak module through Console script lines against peer engines created in the test, each
 * with its own temporary folder and in-memory key store. This lets pairing, presence, transfers,
 * inbox and quarantine be checked end to end over loopback. call picks out the printed settle line
 * of one script call, and value unwraps a resolved JSON literal. event scans the printed DaakEvent
 * lines in order, and eventsTaken marks how far earlier searches have consumed them. After each
 * test the module and every peer created here are shut down.
 */
package dev.telnotor.daak

import dev.telnotor.daak.console.Console

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import uniffi.daak_ffi.DaakEngine
import uniffi.daak_ffi.EventSink
import uniffi.daak_ffi.FfiEvent
import uniffi.daak_ffi.SecureStore

/**
 * The Daak module that the app's host hands to JS, talking over loopback to an engine made here that
 * plays the other device.
 */
@RunWith(RobolectricTestRunner::class)
class EnginePeersTest {
  @get:Rule val tmp = TemporaryFolder()
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))
  /**
   * Every Peer adds itself here when it is built, so the teardown can stop it.
   */
  private val peers = mutableListOf<Peer>()
  /**
   * The number of printed DaakEvent lines already consumed by event; later searches start after
   * them, so each event is matched at most once.
   */
  private var eventsTaken = 0

  /**
   * The key store lives only in memory; handing the same instance and folder to a new Peer brings
   * back the same device.
   */
  private class Store : SecureStore {
    val map = ConcurrentHashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String) { map[key] = value }
    override fun delete(key: String) { map.remove(key) }
  }

  /** The other device. */
  private inner class Peer(val dir: File, val store: Store = Store()) : EventSink {
    val events = LinkedBlockingQueue<FfiEvent>()
    /**
     * The engine starts as soon as the peer is built, on port 0 and named after its folder.
     */
    val engine = DaakEngine.newWithStore(store, this).also { it.start(dir.path, dir.name, 0u); peers += this }
    /**
     * id and addr query the engine on every read, so addr is only usable while the engine runs.
     */
    val id get() = JSONObject(engine.selfProfile()).getString("id")
    val addr get() = "127.0.0.1:${engine.localPort()}"
    override fun onEvent(event: FfiEvent) { events.add(event) }

    /**
     * Each poll waits up to 10 seconds; events of other types are discarded, and an AssertionError
     * is thrown once a poll comes back empty.
     */
    inline fun <reified T : FfiEvent> next(): T {
      while (true) {
        val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName}")
        if (event is T) return event
      }
    }
  }

  private fun peer(name: String) = Peer(tmp.newFolder(name))

  /** Runs one JS call; gives "resolved JSON" or "rejected CODE message". */
  private fun call(line: String): String {
    // Only output printed after this offset is searched; for "Daak.start \"d\" \"Me\" 0" the head
    // is "Daak.start ", and the matching line yields "resolved null".
    val from = text.size()
    console.run(line)
    val head = line.substringBefore(' ') + " "
    return String(text.toByteArray().copyOfRange(from, text.size())).lines().first { it.startsWith(head) }.removePrefix(head)
  }

  /** The value a JS call resolved to, a JSON string taken out of its quotes. */
  private fun value(line: String): String = call(line).let { settled ->
    assertTrue(settled, settled.startsWith("resolved "))
    // The resolved text is a JSON literal, so a quoted string comes back unescaped and any other
    // value in its string form.
    JSONTokener(settled.removePrefix("resolved ")).nextValue().toString()
  }

  private fun rejected(line: String, message: String) = call(line).let { assertTrue(it, it.startsWith("rejected E_DAAK") && it.contains(message)) }

  /** The next DaakEvent of [type] that JS got, as the engine's JSON. */
  private fun event(type: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
    // Polls up to 1000 times, idling the console between passes, before giving up.
    for (i in 0 until 1000) {
      val events = text.toString().lines().filter { it.startsWith("event DaakEvent ") }
        .map { JSONObject(JSONObject(it.removePrefix("event DaakEvent ")).getString("event")) }
      val found = events.drop(eventsTaken).indexOfFirst { it.getString("type") == type && test(it) }
      // eventsTaken moves past the match, so events skipped on the way are not seen again either.
      if (found >= 0) return events[eventsTaken + found].also { eventsTaken += found + 1 }
      console.idle(10)
    }
    throw AssertionError("JS got no $type event")
  }

  private fun quoted(s: String) = JSONObject.quote(s)

  /** The bytes of a pairing bundle as JS passes them: an array of numbers. */
  private fun jsBytes(bundle: String) = bundle.toByteArray().joinToString(", ", "[", "]") { (it.toInt() and 0xff).toString() }

  /**
   * Asks the module on every read.
   */
  private val myId get() = JSONObject(value("Daak.selfProfile")).getString("id")

  private fun start() = assertEquals("resolved null", call("Daak.start \"d\" \"Me\" 0"))

  /** Starts the app's engine and pairs it by code with a new peer. */
  private fun paired(): Peer {
    start()
    val b = peer("b")
    // The peer arms a code; the module pairs by address and code and resolves to the peer's id.
    assertEquals(b.id, value("Daak.pairWithCode ${quoted(b.addr)} ${quoted(b.engine.armCodePairing())}"))
    // Waits until JS has seen the peer as a device; earlier events are skipped along with it.
    event("DeviceFound") { it.getString("deviceId") == b.id }
    return b
  }

  @After
  fun shutdown() {
    // The module is stopped first, then every peer engine, including ones a test has already shut
    // down.
    console.run("Daak.shutdown")
    peers.forEach { it.engine.shutdown() }
  }

  @Test
  fun codePairing() {
    start()
    val b = peer("b")
    val code = b.engine.armCodePairing()
    // Chooses a code certain to differ from the armed one: 000001 when the armed code is 000000,
    // otherwise 000000.
    rejected("Daak.pairWithCode ${quoted(b.addr)} ${quoted(if (code == "000000") "000001" else "000000")}", "wrong pairing code")
    assertEquals(b.id, value("Daak.pairWithCode ${quoted(b.addr)} ${quoted(code)}"))
    assertEquals(b.id, event("PairingDone").getString("deviceId"))
    assertEquals("b", event("DeviceFound").getString("name"))
    // Arming on the module side gives a 6-character code, and the status stays armed until it is
    // cancelled.
    assertEquals(6, value("Daak.armCodePairing").length)
    assertEquals("armed", value("Daak.codePairingStatus"))
    assertEquals("resolved null", call("Daak.cancelCodePairing"))
    assertEquals("idle", value("Daak.codePairingStatus"))
  }

  @Test
  fun qrPairing() {
    start()
    // Three peers for the three ways in: the peer scans the app's bundle, the app scans a peer's
    // bundle, and the app offers a peer's bundle and then accepts it.
    val (b, c, d) = listOf(peer("b"), peer("c"), peer("d"))
    // The app shows its bundle; the peer scans it and both confirm the same code.
    assertEquals(myId, b.engine.pairWith("", value("Daak.pairingBundle").toByteArray().map { it.toUByte() }))
    val sas = event("PairingSas")
    // The peer id and the code JS sees must match what the peer reports.
    assertEquals(listOf(b.id, b.next<FfiEvent.PairingSas>().data.sas), listOf(sas.getString("peerDeviceId"), sas.getString("sas")))
    assertEquals("resolved null", call("Daak.confirmPairing ${quoted(b.id)}"))
    b.engine.confirmPairing(myId)
    assertEquals(b.id, event("PairingDone").getString("deviceId"))
    // The app scans a peer's bundle, given as JS's byte array.
    assertEquals(c.id, value("Daak.pairWith \"\" ${jsBytes(c.engine.pairingBundle())}"))
    assertEquals(c.id, event("PairingSas").getString("peerDeviceId"))
    // Bytes that are not a bundle reject with the engine's protocol message.
    rejected("Daak.offerPairing [1, 2, 3]", "not a pairing bundle")
    assertEquals("resolved null", call("Daak.offerPairing ${jsBytes(d.engine.pairingBundle())}"))
    assertEquals(d.id, value("Daak.acceptPairing"))
    assertEquals(d.id, event("PairingSas").getString("peerDeviceId"))
  }

  @Test
  fun devices() {
    val b = paired()
    assertEquals("resolved null", call("Daak.setPresence \"busy\""))
    // Presence set on either side reaches the other side.
    assertEquals("busy", b.next<FfiEvent.DevicePresence>().data.presence)
    b.engine.setPresence("away")
    assertEquals("away", event("DevicePresence").getString("presence"))
    // Stopping the peer marks it offline, both in an event and in listDevices, which holds only
    // this device.
    b.engine.shutdown()
    assertFalse(event("DeviceState").getBoolean("online"))
    assertFalse(JSONObject(value("Daak.listDevices").removeSurrounding("[", "]")).getBoolean("online"))
    // Restarting with the same folder and store brings the same device back online with its last
    // presence.
    val back = Peer(b.dir, b.store)
    assertTrue(event("DeviceState").getBoolean("online"))
    assertEquals(listOf(back.id, "away", true), JSONObject(value("Daak.listDevices").removeSurrounding("[", "]")).run { listOf(getString("id"), getString("presence"), getBoolean("online")) })
    assertEquals("resolved null", call("Daak.revokePairing ${quoted(back.id)}"))
    assertEquals(back.id, event("PairingRevoked").getString("deviceId"))
    // Revoking notifies the peer as well, empties the list, and makes a second revoke reject.
    assertEquals(myId, back.next<FfiEvent.PairingRevoked>().data.deviceId)
    assertEquals("[]", value("Daak.listDevices"))
    rejected("Daak.revokePairing ${quoted(back.id)}", "not paired with")
  }

  @Test
  fun sending() {
    val b = paired()
    val hi = value("Daak.sendText ${quoted(b.id)} \"hi\"")
    event("TransferDone") { it.getString("transferId") == hi }
    val file = File(tmp.root, "note.txt").apply { writeText("a note") }
    val missing = File(tmp.root, "later.txt")
    // One existing file and one missing file: item 0 is done, item 1 fails, and the whole transfer
    // fails.
    val tx = value("Daak.sendFiles ${quoted(b.id)} [${quoted(file.path)}, ${quoted(missing.path)}]")
    assertEquals("done", event("TransferItem") { it.getInt("itemIndex") == 0 }.getString("state"))
    assertEquals("failed", event("TransferItem") { it.getInt("itemIndex") == 1 }.getString("state"))
    event("TransferFailed") { it.getString("transferId") == tx }
    // listTransfers takes a JSON filter string; only the failed transfer to this peer matches it.
    val failed = value("Daak.listTransfers ${quoted("{\"peerId\":\"${b.id}\",\"state\":\"failed\"}")}")
    assertTrue(failed, failed.contains(tx) && !failed.contains(hi))
    // Cancelling a finished transfer rejects.
    rejected("Daak.cancel ${quoted(hi)}", "transfer already done")
    missing.writeText("now here")
    // Once the missing file exists, retrying item 1 alone sends its 8 bytes and the transfer
    // completes.
    assertEquals("resolved null", call("Daak.retryItem ${quoted(tx)} 1"))
    assertEquals(8, event("TransferProgress").getInt("bytesDone"))
    event("TransferDone") { it.getString("transferId") == tx }
    val gone = File(tmp.root, "gone.txt")
    // retry resends a whole transfer whose only file was missing at first.
    val again = value("Daak.sendFiles ${quoted(b.id)} [${quoted(gone.path)}]")
    event("TransferFailed") { it.getString("transferId") == again }
    gone.writeText("back")
    assertEquals("resolved null", call("Daak.retry ${quoted(again)}"))
    event("TransferDone") { it.getString("transferId") == again }
  }

  @Test
  fun sendsToAnOfflinePeerWaitForBackgroundWake() {
    val b = paired()
    val bid = b.id
    // While the peer is offline, texts are queued: the depth goes to 1, then 2, and back to 1 when
    // the second text is cancelled.
    b.engine.shutdown()
    assertFalse(event("DeviceState").getBoolean("online"))
    val first = value("Daak.sendText ${quoted(bid)} \"one\"")
    assertEquals(1, event("QueueDepth").getInt("queued"))
    val second = value("Daak.sendText ${quoted(bid)} \"two\"")
    assertEquals(2, event("QueueDepth").getInt("queued"))
    assertEquals("resolved null", call("Daak.cancel ${quoted(second)}"))
    assertEquals(1, event("QueueDepth").getInt("queued"))
    rejected("Daak.cancel \"tx-none\"", "no transfer tx-none")
    // A restart with the same folder and store brings the peer back; backgroundWake then sends the
    // queued text, and the depth drops to 0.
    Peer(b.dir, b.store)
    assertTrue(event("DeviceState").getBoolean("online"))
    assertEquals("resolved null", call("Daak.backgroundWake"))
    event("TransferDone") { it.getString("transferId") == first }
    assertEquals(0, event("QueueDepth").getInt("queued"))
    // The cancelled transfer can still be retried later.
    assertEquals("resolved null", call("Daak.retry ${quoted(second)}"))
    event("TransferDone") { it.getString("transferId") == second }
  }

  @Test
  fun inbox() {
    val b = paired()
    val one = b.engine.sendText(myId, "one")
    // The payload of each InboxReceived names the transfer id or the file name.
    assertTrue(event("InboxReceived").getString("payloadJson").contains(one))
    val two = b.engine.sendFiles(myId, listOf(File(tmp.root, "x.txt").apply { writeText("x") }.path))
    assertTrue(event("InboxReceived").getString("payloadJson").contains("x.txt"))
    assertEquals("one", value("Daak.getItemText ${quoted(one)} 0"))
    // A file transfer has no text at index 0.
    rejected("Daak.getItemText ${quoted(two)} 0", "no text item 0")
    // With 1 and an empty last argument only the later transfer is listed; passing that transfer's
    // id as the last argument lists the earlier one and leaves it out.
    assertTrue(value("Daak.listThread ${quoted(b.id)} 1 \"\"").let { it.contains(two) && !it.contains(one) })
    assertTrue(value("Daak.listThread ${quoted(b.id)} 5 ${quoted(two)}").let { it.contains(one) && !it.contains(two) })
    // The new path replaces the stored one, as listInbox then shows.
    assertEquals("resolved null", call("Daak.replaceInboxPaths ${quoted(two)} [\"/moved/x.txt\"]"))
    assertTrue(value("Daak.listInbox").contains("/moved/x.txt"))
  }

  @Test
  fun quarantine() {
    val b = paired()
    // An .apk arriving is quarantined: its report points to an existing file with that extension,
    // deleting it removes the file and the report, and a second delete rejects.
    val tx = b.engine.sendFiles(myId, listOf(File(tmp.root, "tool.apk").apply { writeText("PK") }.path))
    event("InboxReceived")
    val report = JSONObject(value("Daak.quarantineReport ${quoted(tx)} 0"))
    assertTrue(value("Daak.listQuarantineReports").contains(tx))
    val path = File(report.getString("path"))
    assertTrue(report.toString(), path.name.endsWith(".apk") && path.exists())
    assertEquals("resolved null", call("Daak.deleteQuarantined ${quoted(tx)} 0"))
    assertFalse(path.exists())
    assertEquals("[]", value("Daak.listQuarantineReports"))
    rejected("Daak.deleteQuarantined ${quoted(tx)} 0", "no quarantined item 0")
  }
}
