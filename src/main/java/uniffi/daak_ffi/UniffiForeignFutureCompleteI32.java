/*
 * JNA callback receiving callbackData and an I32 result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI32.UniffiByValue result);
}
