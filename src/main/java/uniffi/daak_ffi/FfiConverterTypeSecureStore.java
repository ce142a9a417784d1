/*
 * Gives SecureStore a single shared converter, taking all its behavior from
 * FfiConverterCallbackInterface.
 */
package uniffi.daak_ffi;

public final class FfiConverterTypeSecureStore extends FfiConverterCallbackInterface<SecureStore> {
    public static final FfiConverterTypeSecureStore INSTANCE = new FfiConverterTypeSecureStore();

    private FfiConverterTypeSecureStore() {
    }
}
