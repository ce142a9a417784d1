/*
 * JNA callback that native code calls with a long callbackData and a UniffiForeignFutureStructU16
 * passed by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteU16 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructU16.UniffiByValue result);
}
