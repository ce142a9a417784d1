/*
 * JNA callback that native code calls with a continuation handle and a byte poll result.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiRustFutureContinuationCallback extends Callback {
    void callback(long continuationHandle, byte pollResult);
}
