/*
 * JNA callback that native code calls with a long callbackData and a UniffiForeignFutureStructU64
 * passed by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteU64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructU64.UniffiByValue result);
}
