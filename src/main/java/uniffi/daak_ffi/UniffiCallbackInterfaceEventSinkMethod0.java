package uniffi.daak_ffi;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * Arguments arrive serialized in argBuf, and failures are reported through uniffiCallStatus.
 */
public interface UniffiCallbackInterfaceEventSinkMethod0 extends Callback {
    void callback(long uniffiHandle, RustBuffer.ByValue argBuf, Pointer outReturn, UniffiRustCallStatus uniffiCallStatus);
}
