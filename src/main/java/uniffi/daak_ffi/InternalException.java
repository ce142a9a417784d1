/*
 * Checked exception carrying only a message, declared by UniffiCallbackInterfaceFree.
 */
package uniffi.daak_ffi;

public final class InternalException extends Exception {
    public InternalException(String message) {
        super(message);
    }
}
