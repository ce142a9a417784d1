/*
 * JNA callback that native code calls with a long callbackData and a UniffiForeignFutureStructVoid
 * passed by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteVoid extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructVoid.UniffiByValue result);
}
