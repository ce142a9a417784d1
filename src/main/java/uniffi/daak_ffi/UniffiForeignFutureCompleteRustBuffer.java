/*
 * JNA callback receiving callbackData and a RustBuffer result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteRustBuffer extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructRustBuffer.UniffiByValue result);
}
