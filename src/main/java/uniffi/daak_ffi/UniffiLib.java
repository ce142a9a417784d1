/*
 * Declares the JNA mapping of the daak_ffi native library and loads it on first use. The symbols
 * fall into groups: RustBuffer memory, per-type future polling, DaakEngine lifetime and methods,
 * checksum queries and callback table setup. The first read of INSTANCE or CLEANER initializes the
 * interface, which runs both field initializers in order. As a result the library is loaded,
 * version-checked, checksum-checked and has both callback interfaces registered before any caller
 * holds it. Functions whose last argument is a UniffiRustCallStatus report native errors in that
 * object rather than through a Java exception.
 */
package uniffi.daak_ffi;

import static uniffi.daak_ffi.UniffiLib.Companion.$$INSTANCE;

import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import kotlin.Lazy;
import kotlin.LazyKt;

public interface UniffiLib extends Library {
    /**
     * Declared first because the two field initializers after it call through Companion; interface
     * fields initialize in textual order, so placing it later would leave them calling on null.
     */
    public static final Companion Companion = $$INSTANCE;
    // The library and its cleaner, loaded when the bindings are first used.
    UniffiLib INSTANCE = Companion.getINSTANCE$app_release();
    /**
     * Initialized during the same interface initialization as INSTANCE and after it, so code that
     * reads only CLEANER still triggers loading and checking of the native library.
     */
    UniffiCleaner CLEANER = Companion.getCLEANER$app_release();

    /**
     * Queried by uniffiCheckContractApiVersion as the first check inside loadLibrary, before any
     * checksum or callback setup.
     */
    int ffi_daak_ffi_uniffi_contract_version();

    /**
     * Returns the buffer struct by value, so Java holds a copy of its fields while the memory it
     * describes stays on the native side.
     */
    RustBuffer.ByValue ffi_daak_ffi_rustbuffer_alloc(long size, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Builds a RustBuffer from a ForeignBytes struct that describes bytes supplied from the Java
     * side.
     */
    RustBuffer.ByValue ffi_daak_ffi_rustbuffer_from_bytes(ForeignBytes.ByValue bytes, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Releases a buffer handed out by native code; the struct copy Java still holds describes
     * released memory afterwards and must not be read or freed again.
     */
    void ffi_daak_ffi_rustbuffer_free(RustBuffer.ByValue buf, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Both the input and the result are passed by value, so callers continue with the returned
     * struct, which describes room for additional more bytes, rather than the one they passed in.
     */
    RustBuffer.ByValue ffi_daak_ffi_rustbuffer_reserve(RustBuffer.ByValue buf, long additional, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Futures are driven per return type with four calls on one handle. poll registers callback,
     * which native code invokes with callbackData and a byte poll result. complete fetches the
     * value and fills the status, while cancel and free end the future. The usual order is to poll
     * until the result reports ready, then call complete, then free once.
     */
    void ffi_daak_ffi_rust_future_poll_u8(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_u8(long handle);

    void ffi_daak_ffi_rust_future_free_u8(long handle);

    /**
     * Java has no unsigned byte, so a u8 result of 200 arrives as -56, and value & 0xFF gives 200
     * back.
     */
    byte ffi_daak_ffi_rust_future_complete_u8(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_i8(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_i8(long handle);

    void ffi_daak_ffi_rust_future_free_i8(long handle);

    /**
     * Shares the byte return type with the u8 variant, but here the sign is part of the value.
     */
    byte ffi_daak_ffi_rust_future_complete_i8(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_u16(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_u16(long handle);

    void ffi_daak_ffi_rust_future_free_u16(long handle);

    /**
     * A u16 result comes back as a signed short: 40000 reads as -25536, and value & 0xFFFF
     * restores 40000.
     */
    short ffi_daak_ffi_rust_future_complete_u16(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_i16(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_i16(long handle);

    void ffi_daak_ffi_rust_future_free_i16(long handle);

    short ffi_daak_ffi_rust_future_complete_i16(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_u32(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_u32(long handle);

    void ffi_daak_ffi_rust_future_free_u32(long handle);

    /**
     * A u32 result above Integer.MAX_VALUE arrives negative; Integer.toUnsignedLong recovers it,
     * for example -1 becomes 4294967295.
     */
    int ffi_daak_ffi_rust_future_complete_u32(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_i32(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_i32(long handle);

    void ffi_daak_ffi_rust_future_free_i32(long handle);

    int ffi_daak_ffi_rust_future_complete_i32(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_u64(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_u64(long handle);

    void ffi_daak_ffi_rust_future_free_u64(long handle);

    /**
     * A u64 result above Long.MAX_VALUE arrives negative, so Long.toUnsignedString or
     * Long.compareUnsigned are needed to show or order it.
     */
    long ffi_daak_ffi_rust_future_complete_u64(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_i64(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_i64(long handle);

    void ffi_daak_ffi_rust_future_free_i64(long handle);

    long ffi_daak_ffi_rust_future_complete_i64(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_f32(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_f32(long handle);

    void ffi_daak_ffi_rust_future_free_f32(long handle);

    float ffi_daak_ffi_rust_future_complete_f32(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_f64(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_f64(long handle);

    void ffi_daak_ffi_rust_future_free_f64(long handle);

    double ffi_daak_ffi_rust_future_complete_f64(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_pointer(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_pointer(long handle);

    void ffi_daak_ffi_rust_future_free_pointer(long handle);

    /**
     * Completes with a raw native Pointer rather than a number or a buffer.
     */
    Pointer ffi_daak_ffi_rust_future_complete_pointer(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_rust_buffer(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_rust_buffer(long handle);

    void ffi_daak_ffi_rust_future_free_rust_buffer(long handle);

    /**
     * The returned buffer describes native memory, which the caller reads and then releases
     * through ffi_daak_ffi_rustbuffer_free.
     */
    RustBuffer.ByValue ffi_daak_ffi_rust_future_complete_rust_buffer(long handle, UniffiRustCallStatus uniffiOutStatus);

    void ffi_daak_ffi_rust_future_poll_void(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_daak_ffi_rust_future_cancel_void(long handle);

    void ffi_daak_ffi_rust_future_free_void(long handle);

    /**
     * Returns nothing but still takes a status, so a failure of a unit-returning future is
     * reported the same way as for the valued variants.
     */
    void ffi_daak_ffi_rust_future_complete_void(long handle, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Returns another pointer to the same engine object. Each pointer obtained from clone or a
     * constructor is released by its own free call.
     */
    Pointer uniffi_daak_ffi_fn_clone_daakengine(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Releases one engine pointer, which must not be passed to any method afterwards.
     */
    void uniffi_daak_ffi_fn_free_daakengine(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    /**
     * sink and store are handles rather than pointers: the keys of the callback objects in their
     * UniffiHandleMap.
     */
    Pointer uniffi_daak_ffi_fn_constructor_daakengine_new(long sink, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Takes store as a second handle. store comes before sink in the argument list, so swapping
     * them would pass each handle to the wrong callback map.
     */
    Pointer uniffi_daak_ffi_fn_constructor_daakengine_new_with_store(long store, long sink, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Engine methods take the engine pointer first. String, list and record arguments travel as
     * serialized RustBuffer values, and RustBuffer results carry serialized data that the caller
     * decodes.
     */
    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_accept_pairing(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_arm_code_pairing(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_arm_host_pairing(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_background_wake(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    /**
     * txId is passed as a buffer, not a number; the item-level calls below pair it with an int seq
     * to pick out one item.
     */
    void uniffi_daak_ffi_fn_method_daakengine_cancel(Pointer ptr, RustBuffer.ByValue txId, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_cancel_code_pairing(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_code_pairing_status(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_confirm_pairing(Pointer ptr, RustBuffer.ByValue deviceId, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_delete_quarantined(Pointer ptr, RustBuffer.ByValue txId, int seq, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_export_debug_bundle(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_ffi_event_json(Pointer ptr, RustBuffer.ByValue ev, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_get_item_text(Pointer ptr, RustBuffer.ByValue txId, int seq, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_list_devices(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_list_inbox(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_list_quarantine_reports(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_list_thread(Pointer ptr, RustBuffer.ByValue peerId, int limit, RustBuffer.ByValue before, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_list_transfers(Pointer ptr, RustBuffer.ByValue filterJson, UniffiRustCallStatus uniffiOutStatus);

    /**
     * The port comes back as a signed short, so 50000 reads as -15536; Short.toUnsignedInt gives
     * 50000 again.
     */
    short uniffi_daak_ffi_fn_method_daakengine_local_port(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_offer_pairing(Pointer ptr, RustBuffer.ByValue bundleCbor, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_pair_with(Pointer ptr, RustBuffer.ByValue addr, RustBuffer.ByValue bundleCbor, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_pair_with_code(Pointer ptr, RustBuffer.ByValue addr, RustBuffer.ByValue code, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_pairing_bundle(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_quarantine_report(Pointer ptr, RustBuffer.ByValue txId, int seq, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_replace_inbox_paths(Pointer ptr, RustBuffer.ByValue payloadId, RustBuffer.ByValue paths, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_retry(Pointer ptr, RustBuffer.ByValue txId, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_retry_item(Pointer ptr, RustBuffer.ByValue txId, int seq, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_revoke_pairing(Pointer ptr, RustBuffer.ByValue deviceId, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_self_profile(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_send_files(Pointer ptr, RustBuffer.ByValue deviceId, RustBuffer.ByValue files, UniffiRustCallStatus uniffiOutStatus);

    RustBuffer.ByValue uniffi_daak_ffi_fn_method_daakengine_send_text(Pointer ptr, RustBuffer.ByValue deviceId, RustBuffer.ByValue text, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_set_display_name(Pointer ptr, RustBuffer.ByValue name, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_set_presence(Pointer ptr, RustBuffer.ByValue presence, UniffiRustCallStatus uniffiOutStatus);

    void uniffi_daak_ffi_fn_method_daakengine_shutdown(Pointer ptr, UniffiRustCallStatus uniffiOutStatus);

    /**
     * port is a short, so passing 50000 means (short) 50000, which is -15536 in Java but carries
     * the same 16 bits to native code.
     */
    void uniffi_daak_ffi_fn_method_daakengine_start(Pointer ptr, RustBuffer.ByValue dataDir, RustBuffer.ByValue displayName, short port, UniffiRustCallStatus uniffiOutStatus);

    /**
     * Each checksum function returns a short fixed in the native library for one API item.
     * uniffiCheckApiChecksums reads them during loading to compare the library against these
     * bindings.
     */
    short uniffi_daak_ffi_checksum_method_daakengine_accept_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_arm_code_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_arm_host_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_background_wake();

    short uniffi_daak_ffi_checksum_method_daakengine_cancel();

    short uniffi_daak_ffi_checksum_method_daakengine_cancel_code_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_code_pairing_status();

    short uniffi_daak_ffi_checksum_method_daakengine_confirm_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_delete_quarantined();

    short uniffi_daak_ffi_checksum_method_daakengine_export_debug_bundle();

    short uniffi_daak_ffi_checksum_method_daakengine_ffi_event_json();

    short uniffi_daak_ffi_checksum_method_daakengine_get_item_text();

    short uniffi_daak_ffi_checksum_method_daakengine_list_devices();

    short uniffi_daak_ffi_checksum_method_daakengine_list_inbox();

    short uniffi_daak_ffi_checksum_method_daakengine_list_quarantine_reports();

    short uniffi_daak_ffi_checksum_method_daakengine_list_thread();

    short uniffi_daak_ffi_checksum_method_daakengine_list_transfers();

    short uniffi_daak_ffi_checksum_method_daakengine_local_port();

    short uniffi_daak_ffi_checksum_method_daakengine_offer_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_pair_with();

    short uniffi_daak_ffi_checksum_method_daakengine_pair_with_code();

    short uniffi_daak_ffi_checksum_method_daakengine_pairing_bundle();

    short uniffi_daak_ffi_checksum_method_daakengine_quarantine_report();

    short uniffi_daak_ffi_checksum_method_daakengine_replace_inbox_paths();

    short uniffi_daak_ffi_checksum_method_daakengine_retry();

    short uniffi_daak_ffi_checksum_method_daakengine_retry_item();

    short uniffi_daak_ffi_checksum_method_daakengine_revoke_pairing();

    short uniffi_daak_ffi_checksum_method_daakengine_self_profile();

    short uniffi_daak_ffi_checksum_method_daakengine_send_files();

    short uniffi_daak_ffi_checksum_method_daakengine_send_text();

    short uniffi_daak_ffi_checksum_method_daakengine_set_display_name();

    short uniffi_daak_ffi_checksum_method_daakengine_set_presence();

    short uniffi_daak_ffi_checksum_method_daakengine_shutdown();

    short uniffi_daak_ffi_checksum_method_daakengine_start();

    /**
     * The SecureStore and EventSink checksums cover callback interfaces, whose methods are reached
     * through the tables registered below rather than through functions declared here.
     */
    short uniffi_daak_ffi_checksum_method_securestore_delete();

    short uniffi_daak_ffi_checksum_method_securestore_get();

    short uniffi_daak_ffi_checksum_method_securestore_set();

    short uniffi_daak_ffi_checksum_method_eventsink_on_event();

    short uniffi_daak_ffi_checksum_constructor_daakengine_new();

    short uniffi_daak_ffi_checksum_constructor_daakengine_new_with_store();

    /**
     * Gives native code the table of EventSink callbacks; JNA callbacks must stay strongly
     * reachable from Java for as long as native code may call through them.
     */
    void uniffi_daak_ffi_fn_init_callback_vtable_eventsink(UniffiVTableCallbackInterfaceEventSink vtableCallbackInterfaceEventSink);

    /**
     * Same setup for SecureStore, whose handle is the store argument of daakengine_new_with_store.
     */
    void uniffi_daak_ffi_fn_init_callback_vtable_securestore(UniffiVTableCallbackInterfaceSecureStore vtableCallbackInterfaceSecureStore);

    /**
     * Holds the two lazies behind INSTANCE and CLEANER, and the private constructor keeps
     * $$INSTANCE the only instance.
     */
    public static final class Companion {
        static final Companion $$INSTANCE = new Companion();
        /**
         * Kotlin's lazy defaults to synchronized mode, so concurrent first callers wait and
         * loadLibrary runs once; if it throws, no value is stored and the next access runs it
         * again.
         */
        private static final Lazy<UniffiLib> libLazy = LazyKt.lazy(() -> loadLibrary());
        /**
         * Kept separate from libLazy, so building the cleaner alone does not load the library;
         * only the interface field initializers tie the two together.
         */
        private static final Lazy<UniffiCleaner> cleanerLazy = LazyKt.lazy(() -> createCleaner());

        private Companion() {
        }

        public final UniffiCleaner getCLEANER$app_release() {
            return cleanerLazy.getValue();
        }

        public final UniffiLib getINSTANCE$app_release() {
            return libLazy.getValue();
        }

        private static final UniffiCleaner createCleaner() {
            // Builds the cleaner through Daak_ffiKt.create on UniffiCleaner.COMPANION.
            return Daak_ffiKt.create(UniffiCleaner.COMPANION);
        }

        private static final UniffiLib loadLibrary() {
            // findLibraryName turns the base name daak_ffi into the name JNA loads; Native.load
            // returns a proxy whose methods call native symbols with the same names.
            UniffiLib uniffiLib = Native.load(Daak_ffiKt.findLibraryName("daak_ffi"), UniffiLib.class);
            Intrinsics.checkNotNullExpressionValue(uniffiLib, "load(...)");
            // The version and checksum checks come before callback registration, so a mismatched
            // library is examined before any callback table reaches it.
            Daak_ffiKt.uniffiCheckContractApiVersion(uniffiLib);
            Daak_ffiKt.uniffiCheckApiChecksums(uniffiLib);
            // Registration runs inside the lazy, so it happens once, before any caller can reach
            // INSTANCE to create an engine.
            uniffiCallbackInterfaceEventSink.INSTANCE.register$app_release(uniffiLib);
            uniffiCallbackInterfaceSecureStore.INSTANCE.register$app_release(uniffiLib);
            return uniffiLib;
        }
    }
}
