/*
 * JNA callback taking a handle and serialized key, with pointer outReturn and call status.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface UniffiCallbackInterfaceSecureStoreMethod2 extends Callback {
    void callback(long uniffiHandle, RustBuffer.ByValue key, Pointer outReturn, UniffiRustCallStatus uniffiCallStatus);
}
