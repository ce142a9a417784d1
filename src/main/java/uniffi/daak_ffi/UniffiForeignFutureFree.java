/*
 * JNA callback type whose single method takes only a long callbackData value.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureFree extends Callback {
    void callback(long callbackData);
}
