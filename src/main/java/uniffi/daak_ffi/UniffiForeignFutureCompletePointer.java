/*
 * JNA callback receiving callbackData and a Pointer result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompletePointer extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructPointer.UniffiByValue result);
}
