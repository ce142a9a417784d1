package dev.telnotor.daak

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import uniffi.daak_ffi.DaakEngine
import uniffi.daak_ffi.EventSink
import uniffi.daak_ffi.FfiEvent
import uniffi.daak_ffi.FfiException
import uniffi.daak_ffi.SecureStore

/** Engines talking to each other over loopback, each with its own store and data dir. */
class EnginePeersTest {
  @get:Rule val tmp = TemporaryFolder()
  private val peers = mutableListOf<Peer>()

  private class Store : SecureStore {
    val map = ConcurrentHashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String) { map[key] = value }
    override fun delete(key: String) { map.remove(key) }
  }

  private inner class Peer(val dir: File, val store: Store = Store()) : EventSink {
    val events = LinkedBlockingQueue<FfiEvent>()
    val engine = DaakEngine.newWithStore(store, this).also { it.start(dir.path, dir.name, 0u); peers += this }
    val id get() = engine.selfProfile().field("id")
    val addr get() = "127.0.0.1:${engine.localPort()}"
    override fun onEvent(event: FfiEvent) { events.add(event) }

    inline fun <reified T : FfiEvent> next(test: (T) -> Boolean = { true }): T {
      while (true) {
        val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName}")
        if (event is T && test(event)) return event
      }
    }
  }

  private fun peer(name: String) = Peer(tmp.newFolder(name))

  private fun String.field(name: String) = Regex("\"$name\":\"([^\"]*)\"").find(this)!!.groupValues[1]

  private fun String.bytes() = toByteArray().map { it.toUByte() }

  private fun paired(): Pair<Peer, Peer> {
    val (a, b) = peer("a") to peer("b")
    b.engine.pairWithCode(a.addr, a.engine.armCodePairing())
    a.next<FfiEvent.DeviceFound>()
    b.next<FfiEvent.DeviceFound>()
    return a to b
  }

  @After
  fun shutdown() = peers.forEach { it.engine.shutdown() }

  @Test
  fun qrPairingShowsTheSameCodeOnBothSidesAndCompletesOnBothConfirms() {
    val (a, b, c) = listOf(peer("a"), peer("b"), peer("c"))
    val bundle = a.engine.pairingBundle()
    assertEquals(a.id, b.engine.pairWith(a.addr, bundle.bytes()))
    assertEquals(a.next<FfiEvent.PairingSas>().data.sas, b.next<FfiEvent.PairingSas>().data.sas)
    a.engine.confirmPairing(b.id)
    b.engine.confirmPairing(a.id)
    assertEquals(b.id, a.next<FfiEvent.PairingDone>().data.deviceId)
    assertEquals("a", b.next<FfiEvent.DeviceFound>().data.name)
    assertTrue(a.engine.listDevices().contains(b.id) && b.engine.listDevices().contains(a.id))

    // The host's side: the bundle was used up, so a further pairing needs armHostPairing.
    c.engine.offerPairing(bundle.bytes())
    assertThrows(FfiException::class.java) { c.engine.acceptPairing() }
    a.engine.armHostPairing()
    c.engine.offerPairing(bundle.bytes())
    assertEquals(a.id, c.engine.acceptPairing())
    assertEquals(c.id, a.next<FfiEvent.PairingSas>().data.peerDeviceId)
    assertThrows(FfiException.Protocol::class.java) { c.engine.offerPairing("not a bundle".bytes()) }
  }

  @Test
  fun codePairingTakesTheRightCodeOnlyAndCanBeCancelled() {
    val (a, b) = peer("a") to peer("b")
    val code = a.engine.armCodePairing()
    assertEquals("armed", a.engine.codePairingStatus())
    val wrong = if (code == "000000") "000001" else "000000"
    assertTrue(assertThrows(FfiException::class.java) { b.engine.pairWithCode(a.addr, wrong) }.message!!.contains("wrong"))
    assertEquals(a.id, b.engine.pairWithCode(a.addr, code))
    assertEquals("paired", a.engine.codePairingStatus())
    assertEquals(b.id, a.next<FfiEvent.PairingDone>().data.deviceId)
    a.engine.armCodePairing()
    a.engine.cancelCodePairing()
    assertEquals("idle", a.engine.codePairingStatus())
  }

  @Test
  fun devicesSeePresenceGoingAndComingAndRevocation() {
    val (a, b) = paired()
    a.engine.setPresence("busy")
    assertEquals("busy", b.next<FfiEvent.DevicePresence>().data.presence)
    assertTrue(b.engine.listDevices().contains("\"presence\":\"busy\""))
    b.engine.shutdown()
    assertFalse(a.next<FfiEvent.DeviceState>().data.online)
    val back = Peer(b.dir, b.store)
    assertTrue(a.next<FfiEvent.DeviceState>().data.online)
    assertTrue(a.engine.listDevices().contains("\"online\":true"))
    a.engine.revokePairing(back.id)
    assertEquals(a.id, back.next<FfiEvent.PairingRevoked>().data.deviceId)
    assertEquals("[]", back.engine.listDevices())
  }

  @Test
  fun sendingReportsEachItemAndRetriesWhatFailed() {
    val (a, b) = paired()
    assertThrows(FfiException::class.java) { a.engine.sendText("nobody", "hi") }
    val text = a.engine.sendText(b.id, "hi")
    a.next<FfiEvent.TransferDone> { it.data.transferId == text }
    val file = File(tmp.root, "note.txt").apply { writeText("a note") }
    val missing = File(tmp.root, "later.txt")
    val tx = a.engine.sendFiles(b.id, listOf(file.path, missing.path))
    val dest = a.next<FfiEvent.TransferItem> { it.data.itemIndex == 0 }.data.destPath
    assertEquals("failed", a.next<FfiEvent.TransferItem>().data.state)
    a.next<FfiEvent.TransferFailed> { it.data.transferId == tx }
    assertTrue(dest.startsWith(b.dir.path) && File(dest).readText() == "a note")
    assertTrue(b.next<FfiEvent.InboxReceived> { tx in it.data.payloadJson }.data.payloadJson.contains("note.txt"))
    val failed = a.engine.listTransfers("{\"peerId\":\"${b.id}\",\"state\":\"failed\"}")
    assertTrue(failed.contains(tx) && !failed.contains(text))
    missing.writeText("now here")
    a.engine.retryItem(tx, 1u)
    assertEquals(8L, a.next<FfiEvent.TransferProgress>().data.bytesDone)
    a.next<FfiEvent.TransferDone> { it.data.transferId == tx }
  }

  @Test
  fun sendsToAnOfflinePeerWaitForBackgroundWake() {
    val (a, b) = paired()
    val bid = b.id
    b.engine.shutdown()
    a.next<FfiEvent.DeviceState>()
    val first = a.engine.sendText(bid, "one")
    assertEquals(1L, a.next<FfiEvent.QueueDepth>().data.queued)
    val second = a.engine.sendText(bid, "two")
    assertEquals(2L, a.next<FfiEvent.QueueDepth>().data.queued)
    a.engine.cancel(second)
    assertEquals(1L, a.next<FfiEvent.QueueDepth>().data.queued)
    Peer(b.dir, b.store)
    a.next<FfiEvent.DeviceState> { it.data.online }
    a.engine.backgroundWake()
    a.next<FfiEvent.TransferDone> { it.data.transferId == first }
    assertEquals(0L, a.next<FfiEvent.QueueDepth>().data.queued)
    a.engine.retry(second)
    a.next<FfiEvent.TransferDone> { it.data.transferId == second }
  }

  @Test
  fun inboxPagesTheThreadAndKeepsMovedPaths() {
    val (a, b) = paired()
    val one = a.engine.sendText(b.id, "one")
    b.next<FfiEvent.InboxReceived>()
    val two = a.engine.sendFiles(b.id, listOf(File(tmp.root, "x.txt").apply { writeText("x") }.path))
    b.next<FfiEvent.InboxReceived>()
    assertEquals("one", b.engine.getItemText(one, 0u))
    assertThrows(FfiException::class.java) { b.engine.getItemText(two, 0u) }
    assertTrue(b.engine.listThread(a.id, 1u, "").let { it.contains(two) && !it.contains(one) })
    assertTrue(b.engine.listThread(a.id, 5u, two).let { it.contains(one) && !it.contains(two) })
    b.engine.replaceInboxPaths(two, listOf("/moved/x.txt"))
    assertTrue(b.engine.listInbox().contains("/moved/x.txt"))
  }

  @Test
  fun executableFilesAreQuarantinedWithAReport() {
    val (a, b) = paired()
    val tx = a.engine.sendFiles(b.id, listOf(File(tmp.root, "tool.apk").apply { writeText("PK") }.path))
    b.next<FfiEvent.InboxReceived>()
    val report = b.engine.quarantineReport(tx, 0u)
    assertTrue(report.contains(".apk") && b.engine.listQuarantineReports().contains(tx))
    val path = File(report.field("path"))
    assertTrue(path.exists() && path.path.startsWith(File(b.dir, "quarantine").path))
    b.engine.deleteQuarantined(tx, 0u)
    assertFalse(path.exists())
    assertEquals("[]", b.engine.listQuarantineReports())
  }
}
