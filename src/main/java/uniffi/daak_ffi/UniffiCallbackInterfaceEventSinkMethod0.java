package uniffi.daak_ffi;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * The event arrives serialized in event, and failures are reported through uniffiCallStatus.
 */
public interface UniffiCallbackInterfaceEventSinkMethod0 extends Callback {
    void callback(long uniffiHandle, RustBuffer.ByValue event, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus);
}
