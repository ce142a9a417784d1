/*
 * Wraps a native engine handle so Kotlin code can call engine functions such as pairing,
 * transfers, inbox, threads, profile and lifecycle. Every method borrows the handle through
 * callWithPointer, which bumps a shared call counter and clones the pointer. It then runs the
 * native function with a status argument and lifts the raw result into a Kotlin String, UShort or
 * Unit. The counter and the wasDestroyed flag together decide when the registered cleanup action
 * frees the handle. That happens only after destroy or close has been called and the last
 * in-flight call has returned. Calls made after that point throw IllegalStateException.
 */
package uniffi.daak_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Each native method is declared to throw FfiException, and close only forwards to destroy, so
 * both AutoCloseable and Disposable users release the handle the same way.
 */
@Suppress("NAME_SHADOWING")
open class DaakEngine: Disposable, AutoCloseable, DaakEngineInterface {

    /**
     * Takes ownership of an existing native pointer and registers a cleanup action that captures
     * only the pointer, so the action can run without referencing this wrapper.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Builds a fresh native engine from the sink and feeds the returned raw pointer into the
     * pointer constructor, so counting and cleanup are set up identically for both construction
     * paths.
     */
    constructor(sink: EventSink) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_constructor_daakengine_new(FfiConverterTypeEventSink.lower(sink),
        
        _status)
}
    )

    /**
     * Alternate constructor that takes a platform `SecureStore` alongside the event sink.
     */
    companion object {
    // Creates the native engine from both store and sink, then lifts the raw result into a
    // DaakEngine through FfiConverterTypeDaakEngine rather than calling a constructor directly.
    fun `newWithStore`(`store`: SecureStore, `sink`: EventSink): DaakEngine {
        return FfiConverterTypeDaakEngine.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_constructor_daakengine_new_with_store(FfiConverterTypeSecureStore.INSTANCE.lower(`store`),FfiConverterTypeEventSink.lower(`sink`),
        
         _status)
}
    )
        }
    
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // A null pointer marks an instance with no native object behind it.
        this.pointer = null
        // Here pointer resolves to the field just set to null, so the registered action's run does
        // nothing when cleaned.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Null only for instances built with NoPointer; every other constructor stores a non-null
     * pointer.
     */
    protected val pointer: Pointer?

    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Ensures the owner's single reference is dropped once, so repeated destroy or close calls
     * never decrement the counter twice.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference; each in-flight call adds 1, and reaching 0 is the
     * only trigger for cleanup.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Drops the owner's reference without waiting for running calls; whichever decrement reaches
     * zero performs cleanup.
     */
    open override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Example: during one call the counter is 2, so destroy takes it to 1 and skips
                // cleanup; the call's finally then takes it to 0 and cleans.
                cleanable.clean()
            }
        }
    }

    /**
     * Synchronized only serializes close calls on this instance; destroy itself relies on the
     * atomic flag, so a direct destroy is not blocked by it.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Precondition: the counter must be nonzero; the retry loop re-reads and retries whenever
     * another thread changed the count between get and compareAndSet.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A zero read means destroy already ran and cleanup was triggered, so the handle must
            // not be used.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a freshly cloned pointer rather than the stored one; if cloning
            // or the block throws, finally still undoes the increment.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Cleans here when destroy ran while this call was in flight, making this the last
                // user of the handle.
                cleanable.clean()
            }
        }
    }

    // A nested class rather than a closure, so the cleanable's action
    // does not capture `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Frees the native engine through the status-checked call; a null pointer from a NoPointer
         * instance skips freeing entirely.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_free_daakengine(ptr, status)
                }
            }
        }
    }
    
    /**
     * The native result is lifted into a String, and failures reported through the status surface
     * as FfiException.
     */
    @Throws(FfiException::class)
    override fun `acceptPairing`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_accept_pairing(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Same borrow-call-lift pattern as acceptPairing, with no arguments besides the cloned handle.
     */
    @Throws(FfiException::class)
    override fun `armCodePairing`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_arm_code_pairing(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Returns nothing; the block's result is discarded, so only thrown errors report failure.
     */
    @Throws(FfiException::class)
    override fun `armHostPairing`() {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_arm_host_pairing(
        it, 
         _status)
}
    }
    }
    
    /**
     * Like the other Unit methods, it relies on callWithPointer, so calling it after destroy
     * throws before reaching native code.
     */
    @Throws(FfiException::class)
    override fun `backgroundWake`() {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_background_wake(
        it, 
         _status)
}
    }
    }
    
    /**
     * The transfer id string is lowered before the call; the same lowering is used by retry and
     * the other transfer-id methods.
     */
    @Throws(FfiException::class)
    override fun `cancel`(`transferId`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_cancel(
        it, 
        FfiConverterString.lower(`transferId`),
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `cancelCodePairing`() {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_cancel_code_pairing(
        it, 
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `codePairingStatus`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_code_pairing_status(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Lowers deviceId the same way revokePairing does; the two differ only in the native function
     * they call.
     */
    @Throws(FfiException::class)
    override fun `confirmPairing`(`deviceId`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_confirm_pairing(
        it, 
        FfiConverterString.lower(`deviceId`),
         _status)
}
    }
    }
    
    /**
     * itemId.toInt() reinterprets the bits, so 4294967295u becomes -1 before lowerInt; values up
     * to 2147483647u pass unchanged.
     */
    @Throws(FfiException::class)
    override fun `deleteQuarantined`(`transferId`: String, `itemId`: UInt) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_delete_quarantined(
        it, 
        FfiConverterString.lower(`transferId`),FfiConverterUInt.INSTANCE.lowerInt(`itemId`.toInt()),
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `exportDebugBundle`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_export_debug_bundle(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * The event is lowered through FfiConverterTypeFfiEvent and sent with the handle; the native
     * side returns the text that becomes the String result.
     */
    @Throws(FfiException::class)
    override fun `ffiEventJson`(`ev`: FfiEvent): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_ffi_event_json(
        it, 
        FfiConverterTypeFfiEvent.INSTANCE.lower(`ev`),
         _status)
}
    }
    )
    }
    
    /**
     * Uses the same UInt-to-Int reinterpretation for itemId as deleteQuarantined, quarantineReport
     * and retryItem.
     */
    @Throws(FfiException::class)
    override fun `getItemText`(`transferId`: String, `itemId`: UInt): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_get_item_text(
        it, 
        FfiConverterString.lower(`transferId`),FfiConverterUInt.INSTANCE.lowerInt(`itemId`.toInt()),
         _status)
}
    }
    )
    }
    
    /**
     * Takes no arguments; the returned String is whatever the native call produced, lifted with
     * FfiConverterString.
     */
    @Throws(FfiException::class)
    override fun `listDevices`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_list_devices(
        it, 
         _status)
}
    }
    )
    }
    
    @Throws(FfiException::class)
    override fun `listInbox`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_list_inbox(
        it, 
         _status)
}
    }
    )
    }
    
    @Throws(FfiException::class)
    override fun `listQuarantineReports`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_list_quarantine_reports(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Pages a peer's thread; `limit` and the `before` cursor are passed to the engine as given.
     */@Throws(FfiException::class)
    override fun `listThread`(`peerId`: String, `limit`: UInt, `before`: String): String {
        // limit is reinterpreted as Int, so 10u passes as 10 and 4294967295u as -1; before is
        // lowered as a plain string.
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_list_thread(
        it, 
        FfiConverterString.lower(`peerId`),FfiConverterUInt.INSTANCE.lowerInt(`limit`.toInt()),FfiConverterString.lower(`before`),
         _status)
}
    }
    )
    }
    
    /**
     * The filter is passed as a single lowered string; this wrapper does not parse or check it.
     */
    @Throws(FfiException::class)
    override fun `listTransfers`(`filterJson`: String): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_list_transfers(
        it, 
        FfiConverterString.lower(`filterJson`),
         _status)
}
    }
    )
    }
    
    /**
     * The engine's local port.
     */@Throws(FfiException::class)
    override fun `localPort`(): UShort {
        // The lifted short is reinterpreted as UShort, so a raw signed value of -1 reads as port
        // 65535.
        return FfiConverterUShort.INSTANCE.liftShort(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_local_port(
        it, 
         _status)
}
    }
    ).toUShort()
    }
    
    /**
     * Installs the pairing bundle (CBOR bytes).
     */@Throws(FfiException::class)
    override fun `offerPairing`(`bundleCbor`: List<UByte>) {
        // The byte list is lowered as a sequence of unsigned bytes, and the same lowering is used
        // in pairWith.
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_offer_pairing(
        it, 
        FfiConverterSequenceUByte.lower(`bundleCbor`),
         _status)
}
    }
    }
    
    /**
     * Combines an address string with bundle bytes in one native call and returns the lifted
     * String.
     */
    @Throws(FfiException::class)
    override fun `pairWith`(`addr`: String, `bundleCbor`: List<UByte>): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_pair_with(
        it, 
        FfiConverterString.lower(`addr`),FfiConverterSequenceUByte.lower(`bundleCbor`),
         _status)
}
    }
    )
    }
    
    /**
     * Both addr and code are lowered as strings before the handle-borrowing call.
     */
    @Throws(FfiException::class)
    override fun `pairWithCode`(`addr`: String, `code`: String): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_pair_with_code(
        it, 
        FfiConverterString.lower(`addr`),FfiConverterString.lower(`code`),
         _status)
}
    }
    )
    }
    
    /**
     * This host's pairing bundle.
     */@Throws(FfiException::class)
    override fun `pairingBundle`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_pairing_bundle(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Returns the lifted report String for one transfer item; itemId follows the same bit
     * reinterpretation as the other item methods.
     */
    @Throws(FfiException::class)
    override fun `quarantineReport`(`transferId`: String, `itemId`: UInt): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_quarantine_report(
        it, 
        FfiConverterString.lower(`transferId`),FfiConverterUInt.INSTANCE.lowerInt(`itemId`.toInt()),
         _status)
}
    }
    )
    }
    
    /**
     * Replaces the stored paths of the inbox payload `payloadId`.
     */@Throws(FfiException::class)
    override fun `replaceInboxPaths`(`payloadId`: String, `paths`: List<String>) {
        // paths is lowered as a string sequence, the same conversion sendFiles uses.
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_replace_inbox_paths(
        it, 
        FfiConverterString.lower(`payloadId`),FfiConverterSequenceString.lower(`paths`),
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `retry`(`transferId`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_retry(
        it, 
        FfiConverterString.lower(`transferId`),
         _status)
}
    }
    }
    
    /**
     * Same argument lowering as deleteQuarantined, differing only in the native function called.
     */
    @Throws(FfiException::class)
    override fun `retryItem`(`transferId`: String, `itemId`: UInt) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_retry_item(
        it, 
        FfiConverterString.lower(`transferId`),FfiConverterUInt.INSTANCE.lowerInt(`itemId`.toInt()),
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `revokePairing`(`deviceId`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_revoke_pairing(
        it, 
        FfiConverterString.lower(`deviceId`),
         _status)
}
    }
    }
    
    @Throws(FfiException::class)
    override fun `selfProfile`(): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_self_profile(
        it, 
         _status)
}
    }
    )
    }
    
    /**
     * Lowers peerId and the path list, then returns the lifted String from the native call.
     */
    @Throws(FfiException::class)
    override fun `sendFiles`(`peerId`: String, `paths`: List<String>): String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_send_files(
        it, 
        FfiConverterString.lower(`peerId`),FfiConverterSequenceString.lower(`paths`),
         _status)
}
    }
    )
    }
    
    /**
     * Sends a text message to a peer.
     */@Throws(FfiException::class)
    override fun `sendText`(`peerId`: String, `text`: String): String {
        // Both peerId and text are lowered as strings; the result is lifted like the other String
        // methods.
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_send_text(
        it, 
        FfiConverterString.lower(`peerId`),FfiConverterString.lower(`text`),
         _status)
}
    }
    )
    }
    
    @Throws(FfiException::class)
    override fun `setDisplayName`(`name`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_set_display_name(
        it, 
        FfiConverterString.lower(`name`),
         _status)
}
    }
    }
    
    /**
     * state is passed as a raw string; any validation happens on the native side.
     */
    @Throws(FfiException::class)
    override fun `setPresence`(`state`: String) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_set_presence(
        it, 
        FfiConverterString.lower(`state`),
         _status)
}
    }
    }
    
    /**
     * Calls native shutdown but leaves wasDestroyed and the counter untouched, so the handle is
     * still freed only through destroy or close.
     */
    @Throws(FfiException::class)
    override fun `shutdown`() {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_shutdown(
        it, 
         _status)
}
    }
    }
    
    /**
     * port.toShort() reinterprets the bits, so 8080 stays 8080 while 65535 is sent as -1.
     */
    @Throws(FfiException::class)
    override fun `start`(`dataDir`: String, `displayName`: String, `port`: UShort) {
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_daak_ffi_fn_method_daakengine_start(
        it, 
        FfiConverterString.lower(`dataDir`),FfiConverterString.lower(`displayName`),FfiConverterUShort.INSTANCE.lowerShort(`port`.toShort()),
         _status)
}
    }
    }

    // Each call hands Rust its own cloned handle to the engine.
    fun uniffiClonePointer(): Pointer {
        // pointer!! throws NullPointerException for a NoPointer instance, so any method call on
        // such an object fails here inside callWithPointer.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_daak_ffi_fn_clone_daakengine(pointer!!, status)
        }
    }
    
}
