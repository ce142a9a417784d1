/*
 * JNA callback receiving callbackData and an I8 result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI8 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI8.UniffiByValue result);
}
