/*
 * JNA callback taking a handle, serialized key and value, pointer outReturn and call status.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface UniffiCallbackInterfaceSecureStoreMethod1 extends Callback {
    void callback(long uniffiHandle, RustBuffer.ByValue key, RustBuffer.ByValue value, Pointer outReturn, UniffiRustCallStatus uniffiCallStatus);
}
