/*
 * JNA callback receiving callbackData and an F32 result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructF32.UniffiByValue result);
}
