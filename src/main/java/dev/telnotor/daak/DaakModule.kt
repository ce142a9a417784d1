package dev.telnotor.daak

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import app.keystore.KeystoreSecureStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.module.annotations.ReactModule
import wake.WakeHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.math.floor
import uniffi.daak_ffi.DaakEngine
import uniffi.daak_ffi.EventSink
import uniffi.daak_ffi.FfiEvent

/**
 * Daak — Android bridge for the daak-ffi UniFFI engine (TurboModule).
 *
 * Wraps the single [DaakEngine] and exposes it to JS. Blocking engine calls run
 * on a dedicated java.lang.Thread each, and engine events are forwarded to JS as
 * "DaakEvent".
 */
@ReactModule(name = DaakModule.NAME)
class DaakModule(reactContext: ReactApplicationContext) :
  NativeDaakSpec(reactContext), EventSink {

  companion object {
    const val NAME = "Daak"
  }

  private var engine: DaakEngine? = null
  // Wi-Fi MulticastLock for mDNS discovery; held from start() until shutdown().
  private var multicastLock: WifiManager.MulticastLock? = null
  // Guards `engine`, `multicastLock` and the two start flags below: start(), shutdown()
  // and the engine calls each run on their own thread.
  private val lock = Any()
  /**
   * Set at the start of each start() attempt and never cleared.
   */
  private var startAttempted = false
  /**
   * Stays false after a failed start, so handle() can tell an in-flight start from a finished one.
   */
  private var startComplete = false
  // start()'s promise resolves off a background thread, so a call can race engine
  // construction. Latching it makes a concurrent call wait instead of reading null
  // and erroring. Each start() attempt gets its own, counted down on success AND failure.
  private var startedLatch = CountDownLatch(1)

  private fun acquireMulticastLock() {
    val wifi = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    synchronized(lock) {
      // Re-creates the lock only when none is held, so repeated start() calls do not stack locks.
      if (multicastLock?.isHeld != true) {
        multicastLock = wifi.createMulticastLock("Daak.mdns").apply {
          // Not reference counted, so the single release() in releaseMulticastLock frees it
          // however many times acquire() ran.
          setReferenceCounted(false)
          acquire()
        }
      }
    }
  }

  // Releases the multicast lock if it is held; called from shutdown() after the
  // engine field has been cleared, and when a start fails.
  private fun releaseMulticastLock() {
    synchronized(lock) { multicastLock?.takeIf { it.isHeld }?.release(); multicastLock = null }
  }

  // Returns the running engine, first waiting for an in-flight start() to finish.
  private fun handle(): DaakEngine {
    // The await itself is outside the lock: holding a lock across a blocking wait
    // would stall every other synchronized block against this one.
    val latch = synchronized(lock) { startedLatch.takeIf { startAttempted && !startComplete } }
    if (latch != null) {
      try {
        latch.await()
      } catch (e: InterruptedException) {
        // Restores the interrupt flag that await() cleared, so code further up the thread can
        // still see it.
        Thread.currentThread().interrupt()
        throw IllegalStateException("interrupted waiting for the engine to start", e)
      }
    }
    return synchronized(lock) { engine }
      ?: throw IllegalStateException("engine not started; call start() first")
  }

  // Item indices cross this interface as JS numbers, but UniFFI's `u32` demands an exact
  // value — a bare `Double.toInt()` would truncate a fractional value silently
  // (`1.7` -> `1`), so non-finite, negative, fractional or out-of-range values are rejected.
  private val UINT_MAX: Double = 4_294_967_295.0

  private fun itemIndexArg(raw: Double): UInt {
    require(raw.isFinite() && raw >= 0) { "itemIndex must be a finite non-negative number, got $raw" }
    // For example, 3.0 passes, 3.5 fails here, and -1 or NaN fail the check above. A failed
    // require throws inside resolve()'s block, so the promise is rejected with E_DAAK.
    require(raw == floor(raw) && raw <= UINT_MAX) { "itemIndex must be a whole number in 0..$UINT_MAX, got $raw" }
    return raw.toLong().toUInt()
  }

  // Run a blocking engine call on a dedicated Thread, resolving the promise with the
  // call's value or rejecting with its exception.
  private fun <T> resolve(promise: Promise, block: () -> T) {
    // Each call gets its own thread, so overlapping calls from JS have no guaranteed order
    // relative to each other.
    Thread {
      try {
        // Calls whose engine method returns nothing end their block with `null`, so JS receives
        // null.
        promise.resolve(block())
      } catch (e: Throwable) {
        promise.reject("E_DAAK", e)
      }
    }.start()
  }

  override fun getName(): String = NAME

  override fun onEvent(event: FfiEvent) {
    try {
      val map = Arguments.createMap()
      // handle() can block here until start() finishes. Any failure, including a missing engine,
      // is only logged and this event is not emitted to JS.
      map.putString("event", handle().ffiEventJson(event))
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("DaakEvent", map)
    } catch (e: Throwable) {
      Log.e("Daak", "ffiEventJson failed for $event", e)
    }
  }

  @ReactMethod
  override fun armCodePairing(promise: Promise) {
    resolve(promise) { handle().armCodePairing() }
  }
  @ReactMethod
  override fun cancelCodePairing(promise: Promise) {
    resolve(promise) { handle().cancelCodePairing(); null }
  }
  @ReactMethod
  override fun codePairingStatus(promise: Promise) {
    resolve(promise) { handle().codePairingStatus() }
  }
  override fun addListener(eventName: String) { /* TurboModule event bookkeeping */ }

  override fun removeListeners(count: Double) { /* TurboModule event bookkeeping */ }

  @ReactMethod
  override fun start(dataDir: String, displayName: String, listenPort: Double, promise: Promise) {
    // handle() blocks until this start attempt has finished.
    // Recorded up front so calls that overlap this start wait on the latch instead
    // of seeing no engine.
    // A restart after shutdown() waits afresh: startComplete is cleared and a new latch taken.
    val latch = synchronized(lock) { startAttempted = true; startComplete = false; CountDownLatch(1).also { startedLatch = it } }
    Thread {
      try {
        acquireMulticastLock()
        val dir = File(reactApplicationContext.filesDir, "daak")
        // The module passes itself as the EventSink, so engine events arrive in onEvent.
        val eng = DaakEngine.newWithStore(
          KeystoreSecureStore(reactApplicationContext),
          this
        )
        // Published before eng.start() so the catch block can find and drop it if start throws.
        synchronized(lock) { engine = eng }
        eng.start(
          dir.absolutePath,
          displayName,
          listenPort.toInt().toUShort(),
        )
        // Set only after eng.start() returns. Until then, handle() callers block on the latch
        // instead of using a half-started engine.
        synchronized(lock) { startComplete = true }
        // The wake handler reads `engine` live rather than capturing this instance, so
        // it does not keep a stale engine alive after shutdown() clears the field.
        WakeHandler.register {
          // Reads the field under the lock each time a wake fires. Once shutdown() clears the
          // field, a wake does nothing.
          synchronized(lock) { engine }?.backgroundWake()
        }
        Log.i("Daak", "engine start returned; port=${eng.localPort()}")
        promise.resolve(null)
      } catch (e: Throwable) {
        Log.e("Daak", "engine start failed", e)
        // Drop the half-started engine so later calls see "not started".
        synchronized(lock) {
          // Clears the engine published above, so later calls through handle() fail with "not
          // started" rather than reaching an engine whose start() threw.
          engine = null
        }
        releaseMulticastLock()
        promise.reject("E_ENGINE", e)
      } finally {
        // Runs once, in finally, so threads waiting in handle() wake whether start succeeded or
        // threw. On failure they then find no engine and throw.
        latch.countDown()
      }
    }.start()
  }

  @ReactMethod
  override fun pairingBundle(promise: Promise) {
    resolve(promise) { handle().pairingBundle() }
  }

  @ReactMethod
  override fun pairWith(addr: String, bundleCbor: ReadableArray, promise: Promise) {
    // toUByte() keeps the low 8 bits of each JS number. For example, 255 gives 255 and 256 gives
    // 0.
    val bundle = (0 until bundleCbor.size()).map { bundleCbor.getInt(it).toUByte() }
    resolve(promise) { handle().pairWith(addr, bundle) }
  }

  @ReactMethod
  override fun pairWithCode(addr: String, code: String, promise: Promise) {
    resolve(promise) { handle().pairWithCode(addr, code) }
  }

  @ReactMethod
  override fun confirmPairing(deviceId: String, promise: Promise) {
    resolve(promise) { handle().confirmPairing(deviceId); null }
  }

  @ReactMethod
  override fun offerPairing(bundleCbor: ReadableArray, promise: Promise) {
    val bundle = (0 until bundleCbor.size()).map { bundleCbor.getInt(it).toUByte() }
    resolve(promise) { handle().offerPairing(bundle); null }
  }

  @ReactMethod
  override fun acceptPairing(promise: Promise) {
    resolve(promise) { handle().acceptPairing() }
  }

  @ReactMethod
  override fun armHostPairing(promise: Promise) {
    resolve(promise) { handle().armHostPairing(); null }
  }

  @ReactMethod
  override fun setDisplayName(name: String, promise: Promise) {
    resolve(promise) { handle().setDisplayName(name); null }
  }

  @ReactMethod
  override fun selfProfile(promise: Promise) {
    resolve(promise) { handle().selfProfile() }
  }

  @ReactMethod
  override fun revokePairing(deviceId: String, promise: Promise) {
    resolve(promise) { handle().revokePairing(deviceId); null }
  }

  @ReactMethod
  override fun setPresence(state: String, promise: Promise) {
    resolve(promise) { handle().setPresence(state); null }
  }

  @ReactMethod
  override fun listDevices(promise: Promise) {
    resolve(promise) { handle().listDevices() }
  }

  @ReactMethod
  override fun sendFiles(peerId: String, paths: ReadableArray, promise: Promise) {
    // The list is built on the calling thread before resolve() runs. An element that cannot be
    // read as a string fails here rather than as a rejected promise.
    val list = (0 until paths.size()).map { paths.getString(it)!! }
    resolve(promise) { handle().sendFiles(peerId, list) }
  }

  @ReactMethod
  override fun sendText(peerId: String, text: String, promise: Promise) {
    resolve(promise) { handle().sendText(peerId, text) }
  }

  @ReactMethod
  override fun listInbox(promise: Promise) {
    resolve(promise) { handle().listInbox() }
  }

  @ReactMethod
  override fun getItemText(transferId: String, index: Double, promise: Promise) {
    resolve(promise) { handle().getItemText(transferId, itemIndexArg(index)) }
  }

  @ReactMethod
  override fun replaceInboxPaths(payloadId: String, paths: ReadableArray, promise: Promise) {
    val list = (0 until paths.size()).map { paths.getString(it)!! }
    resolve(promise) { handle().replaceInboxPaths(payloadId, list); null }
  }

  @ReactMethod
  override fun listThread(peerId: String, limit: Double, before: String, promise: Promise) {
    // The limit goes through the same whole-number u32 check as item indices.
    resolve(promise) { handle().listThread(peerId, itemIndexArg(limit), before) }
  }

  @ReactMethod
  override fun listTransfers(filterJson: String, promise: Promise) {
    resolve(promise) { handle().listTransfers(filterJson) }
  }

  @ReactMethod
  override fun localPort(promise: Promise) {
    // The port crosses to JS as a number, hence the Double.
    resolve(promise) { handle().localPort().toDouble() }
  }

  @ReactMethod
  override fun cancel(transferId: String, promise: Promise) {
    resolve(promise) { handle().cancel(transferId); null }
  }

  @ReactMethod
  override fun retry(transferId: String, promise: Promise) {
    resolve(promise) { handle().retry(transferId); null }
  }

  @ReactMethod
  override fun retryItem(transferId: String, index: Double, promise: Promise) {
    resolve(promise) { handle().retryItem(transferId, itemIndexArg(index)); null }
  }

  @ReactMethod
  override fun listQuarantineReports(promise: Promise) {
    resolve(promise) { handle().listQuarantineReports() }
  }

  @ReactMethod
  override fun quarantineReport(transferId: String, index: Double, promise: Promise) {
    resolve(promise) { handle().quarantineReport(transferId, itemIndexArg(index)) }
  }

  @ReactMethod
  override fun deleteQuarantined(transferId: String, index: Double, promise: Promise) {
    resolve(promise) { handle().deleteQuarantined(transferId, itemIndexArg(index)); null }
  }

  // Callable when no engine exists yet: falls back to a temporary engine that is
  // closed again once the bundle has been exported.
  @ReactMethod
  override fun exportDebugBundle(promise: Promise) {
    resolve(promise) {
      // Without a running engine, `use` closes the temporary engine even if the export throws.
      synchronized(lock) { engine }?.exportDebugBundle() ?: run {
        DaakEngine.newWithStore(KeystoreSecureStore(reactApplicationContext), this).use { it.exportDebugBundle() }
      }
    }
  }

  @ReactMethod
  override fun backgroundWake(promise: Promise) {
    resolve(promise) { handle().backgroundWake(); null }
  }

  @ReactMethod
  override fun shutdown(promise: Promise) {
    resolve(promise) {
      // Take the engine under the lock and clear the field before shutting it down.
      val active = synchronized(lock) { engine.also { engine = null } }
      // No wake may reach the engine that is being shut down.
      WakeHandler.register(null)
      // The null-safe call covers shutdown() before start() or after a failed start. The promise
      // still resolves with null.
      active?.shutdown()
      // The MulticastLock lives as long as the engine (see `acquireMulticastLock`).
      releaseMulticastLock()
      null
    }
  }

}
