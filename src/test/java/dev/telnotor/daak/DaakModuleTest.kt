/*
 * Drives the Daak native module in two ways: directly, through Promise callbacks, and through
 * Console script lines whose printed output is matched as text. Settled records one resolve or
 * reject, and a latch lets settle wait for it. Each test ends with Daak.shutdown so that the
 * engine, its wifi lock and the wake handler do not carry over into the next test. The tests cover
 * the start and stop lifecycle, identity kept in the key store, profile changes, debug export,
 * event and error conversion across the FFI boundary, index checks and background wake.
 */
package dev.telnotor.daak

import android.content.Context
import android.net.wifi.WifiManager

import com.facebook.react.bridge.Promise

import dev.telnotor.daak.console.Console

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import uniffi.daak_ffi.DaakEngine
import uniffi.daak_ffi.DeviceFoundEvent
import uniffi.daak_ffi.DevicePresenceEvent
import uniffi.daak_ffi.DeviceStateEvent
import uniffi.daak_ffi.DoneEvent
import uniffi.daak_ffi.EventSink
import uniffi.daak_ffi.FailedEvent
import uniffi.daak_ffi.FfiConverterTypeFfiEvent
import uniffi.daak_ffi.FfiConverterTypeFfiStoreError
import uniffi.daak_ffi.FfiEvent
import uniffi.daak_ffi.FfiException
import uniffi.daak_ffi.FfiStoreException
import uniffi.daak_ffi.InboxReceivedEvent
import uniffi.daak_ffi.IncompatiblePeerEvent
import uniffi.daak_ffi.PairingDoneEvent
import uniffi.daak_ffi.PairingSasEvent
import uniffi.daak_ffi.ProgressEvent
import uniffi.daak_ffi.QueueDepthEvent
import uniffi.daak_ffi.TransferItemEvent

import wake.WakeHandler

@RunWith(RobolectricTestRunner::class)
class DaakModuleTest {
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))
  /**
   * The module is fetched from the console's host by name, so direct calls and script lines act on
   * one engine, which the lifecycle test relies on.
   */
  private val daak = console.host.getNativeModule("Daak") as DaakModule

  /**
   * Clears earlier output before running, so the returned text holds only what these lines
   * printed.
   */
  private fun script(lines: String): String = text.run { reset(); console.run(lines); toString() }

  /**
   * The wait is at most 15 seconds and its result is ignored, so a call that never settles just
   * leaves value and code null.
   */
  private fun settle(call: (Promise) -> Unit) = Settled().also(call).apply { done.await(15, TimeUnit.SECONDS) }

  private fun profile() = JSONObject(settle { daak.selfProfile(it) }.value as String)

  /**
   * Port 0 lets the engine pick its own port; a null code means the promise resolved rather than
   * rejected.
   */
  private fun start() = assertEquals(null, settle { daak.start("d", "Me", 0.0, it) }.code)

  @After
  fun shutdown() {
    script("Daak.shutdown")
  }

  @Test
  fun startListensOnLoopbackAndCallsNeedARunningEngine() {
    // Before start, calls that need an engine reject with E_DAAK.
    assertTrue(script("Daak.localPort").contains("Daak.localPort rejected E_DAAK"))
    // Opening and closing a socket on port 0 yields a port that is free at that moment.
    val port = ServerSocket(0).use { it.localPort }
    // The start promise is awaited only after localPort is read, so localPort must already report
    // the requested port while start may still be pending.
    val started = Settled().also { daak.start("d", "Me", port.toDouble(), it) }
    assertEquals(port.toDouble(), settle { daak.localPort(it) }.value)
    started.done.await(15, TimeUnit.SECONDS)
    val wifi = shadowOf(console.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    // A running engine holds exactly one wifi lock, and shutdown releases it.
    assertEquals(1, wifi.activeLockCount)
    assertTrue(script("Daak.shutdown\nDaak.localPort").contains("Daak.localPort rejected E_DAAK"))
    assertEquals(0, wifi.activeLockCount)
    // Holding the port open makes the next start fail with E_ENGINE, and the failed start leaves
    // no engine behind for localPort.
    ServerSocket(port).use { taken ->
      val out = script("Daak.start d Me ${taken.localPort}\nDaak.localPort")
      assertTrue(out, out.contains("Daak.start rejected E_ENGINE") && out.contains("Daak.localPort rejected E_DAAK"))
    }
    // After that failure, a fresh start on port 0 still works and gets a non-zero port.
    start()
    assertNotEquals(0.0, settle { daak.localPort(it) }.value)
  }

  @Test
  fun identityLivesInTheSecureStore() {
    start()
    val id = profile().getString("id")
    val prefs = console.app.getSharedPreferences("dev.example.daak.keystore", Context.MODE_PRIVATE)
    // The key store holds a single entry, and that entry is not the plain device id.
    assertNotEquals(id, prefs.all.values.single())
    script("Daak.shutdown")
    start()
    // Restarting reads the same identity back from the store.
    assertEquals(id, profile().getString("id"))
    script("Daak.shutdown")
    // Overwriting every stored value makes the next start fail, and the store error is reported
    // inside the E_ENGINE message.
    prefs.edit().apply { prefs.all.keys.forEach { putString(it, "AAAA") } }.commit()
    assertTrue(script("Daak.start d Me 0").contains("Daak.start rejected E_ENGINE secure store: FfiStoreException.Store reason=keystore read failed"))
  }

  @Test
  fun selfProfileAndDisplayName() {
    start()
    val port = settle { daak.localPort(it) }.value as Double
    // The profile's port matches localPort, and setDisplayName shows up in the next profile.
    profile().run { assertEquals(port.toInt(), getInt("port")); assertEquals("Me", getString("name")); assertTrue(getString("id").isNotEmpty()) }
    settle { daak.setDisplayName("Ada", it) }
    assertEquals("Ada", profile().getString("name"))
  }

  @Test
  fun exportDebugBundleWithAndWithoutARunningEngine() {
    // The bundle can be written without an engine; its JSON records whether one was started.
    assertTrue(File(settle { daak.exportDebugBundle(it) }.value as String).readText().contains("\"started\":false"))
    start()
    assertTrue(File(settle { daak.exportDebugBundle(it) }.value as String).readText().contains("\"started\":true"))
  }

  @Test
  fun engineEventsReachJsAsTheEnginesJson() {
    start()
    val bundle = settle { daak.pairingBundle(it) }.value as String
    val events = mutableListOf<FfiEvent>()
    // A second engine that collects its events in a list pairs against the module's bundle and
    // receives exactly one PairingSas event.
    DaakEngine(object : EventSink { override fun onEvent(event: FfiEvent) { events += event } }).use { peer ->
      peer.start(File(console.app.cacheDir, "peer").path, "Peer", 0u)
      // The bundle text crosses as the unsigned values of its UTF-8 bytes.
      val id = peer.pairWith("", bundle.toByteArray().map { it.toUByte() })
      val sas = (events.single() as FfiEvent.PairingSas).data.sas
      assertEquals(FfiEvent.PairingSas(PairingSasEvent(id, sas)), events.single())
      // The module's side prints its own PairingSas with the same code, and the engine's JSON is
      // nested as an escaped string under the event key.
      assertTrue(text.toString(), text.toString().contains("event DaakEvent {\"event\":\"{\\\"type\\\":\\\"PairingSas\\\""))
      assertTrue(text.toString().contains(sas))
      peer.shutdown()
    }
  }

  @Test
  fun everyEventAndBothErrorsCrossTheBoundaryIntact() {
    // One value for each variant listed here, including a non-ASCII name and a byte count of 2^40
    // that needs a 64-bit field.
    val events = listOf(
      FfiEvent.DeviceFound(DeviceFoundEvent("d", "Bø", "127.0.0.1:9", true)), FfiEvent.DeviceState(DeviceStateEvent("d", false)),
      FfiEvent.DevicePresence(DevicePresenceEvent("d", "away")), FfiEvent.PairingSas(PairingSasEvent("d", "123 456")),
      FfiEvent.PairingDone(PairingDoneEvent("d")), FfiEvent.PairingRevoked(PairingDoneEvent("e")),
      FfiEvent.TransferProgress(ProgressEvent("t", 5, 1L shl 40)), FfiEvent.TransferItem(TransferItemEvent("t", 2, "done", "/x")),
      FfiEvent.TransferDone(DoneEvent("t")), FfiEvent.TransferFailed(FailedEvent("t", "gone")),
      FfiEvent.InboxReceived(InboxReceivedEvent("{\"a\":1}")), FfiEvent.IncompatiblePeer(IncompatiblePeerEvent("d", "B", 3, 2)),
      FfiEvent.QueueDepth(QueueDepthEvent("d", 4)),
    )
    DaakEngine(object : EventSink { override fun onEvent(event: FfiEvent) {} }).use { engine ->
      for (event in events) {
        // Lowering and then lifting must give back an equal event.
        assertEquals(event, FfiConverterTypeFfiEvent.INSTANCE.lift(FfiConverterTypeFfiEvent.INSTANCE.lower(event)))
        // The engine's JSON names the variant and gives each field, in order.
        val json = JSONObject(engine.ffiEventJson(event))
        assertEquals(event.javaClass.simpleName, json.remove("type"))
        // The data class's toString is compared with the JSON: for example,
        // DoneEvent(transferId=t) minus the name and parentheses gives transferId=t, which must
        // equal the remaining JSON keys and values joined in the same order.
        val data = event.javaClass.getMethod("getData").invoke(event).toString()
        assertEquals(data.substringAfter('(').dropLast(1), json.keys().asSequence().joinToString(", ") { "$it=${json.get(it)}" })
      }
      // Error messages cross intact: a bad bundle gives the protocol variant, and a call before
      // start gives the engine variant.
      assertEquals("not a pairing bundle", assertThrows(FfiException.Protocol::class.java) { engine.offerPairing(listOf(1u)) }.message)
      assertEquals("engine not started", assertThrows(FfiException.Engine::class.java) { engine.selfProfile() }.message)
    }
    val store = FfiStoreException.Store("full")
    // A lifted store error renders its message as reason= followed by its text.
    assertEquals("reason=full", FfiConverterTypeFfiStoreError.INSTANCE.lift(FfiConverterTypeFfiStoreError.INSTANCE.lower(store)).message)
  }

  @Test
  fun itemIndicesMustBeWholeAndNonNegative() {
    start()
    // JS numbers arrive as Double, so a fraction, a negative value and NaN each have to be
    // rejected with E_DAAK.
    for (index in listOf(1.5, -1.0, Double.NaN)) {
      settle { daak.getItemText("t", index, it) }.run { assertEquals("E_DAAK", code); assertTrue(message!!, message!!.startsWith("itemIndex must be")) }
    }
  }

  @Test
  fun backgroundWakeReachesTheEngineWhileItRuns() {
    // Without an engine the call rejects and no wake handler is registered; start registers one
    // and shutdown clears it again.
    assertEquals("E_DAAK", settle { daak.backgroundWake(it) }.code)
    assertFalse(WakeHandler.wake())
    start()
    assertTrue(script("Daak.backgroundWake").contains("Daak.backgroundWake resolved null"))
    assertTrue(WakeHandler.wake())
    script("Daak.shutdown")
    assertFalse(WakeHandler.wake())
  }

  /**
   * A Promise that stores the outcome and releases the latch; the reject overloads shown all
   * reduce to a code and a message.
   */
  private class Settled : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?) {
      this.code = code
      this.message = message
      done.countDown()
    }

    /**
     * A throwable contributes only its message.
     */
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }
}
