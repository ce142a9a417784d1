/*
 * JNA callback receiving callbackData and an I64 result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI64.UniffiByValue result);
}
