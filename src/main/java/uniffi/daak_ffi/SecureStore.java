/*
 * Callback interface with string-keyed get, set and delete; FfiConverterTypeSecureStore converts
 * its implementations.
 */
package uniffi.daak_ffi;

public interface SecureStore {
    public static final Companion COMPANION = Companion.INSTANCE;

    String get(String key);

    void set(String key, String value);

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    void delete(String key);
}
