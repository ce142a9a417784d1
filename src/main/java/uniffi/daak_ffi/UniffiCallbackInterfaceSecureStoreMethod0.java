/*
 * JNA callback taking a handle and serialized key, returning through uniffiOutReturn.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiCallbackInterfaceSecureStoreMethod0 extends Callback {
    void callback(long uniffiHandle, RustBuffer.ByValue key, RustBuffer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus);
}
