/*
 * JNA callback that native code calls with a long callbackData and a UniffiForeignFutureStructU32
 * passed by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteU32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructU32.UniffiByValue result);
}
