/*
 * JNA callback that native code calls with a long callbackData and a UniffiForeignFutureStructU8
 * passed by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteU8 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructU8.UniffiByValue result);
}
