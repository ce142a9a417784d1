/*
 * JNA callback taking one handle, declared to throw InternalException.
 */
package uniffi.daak_ffi;

import com.sun.jna.Callback;

public interface UniffiCallbackInterfaceFree extends Callback {
    void callback(long handle) throws InternalException;
}
