/*
 * JNA callback receiving callbackData and an F64 result struct by value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructF64.UniffiByValue result);
}
