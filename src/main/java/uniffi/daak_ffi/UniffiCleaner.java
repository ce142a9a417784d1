/*
 * Cleanup registration abstraction: register ties a task to an object and returns a Cleanable;
 * JavaLangRefCleaner implements it with a JDK Cleaner.
 */
package uniffi.daak_ffi;

public interface UniffiCleaner {
    public static final Companion COMPANION = Companion.INSTANCE;

    Cleanable register(Object value, Runnable cleanUpTask);

    public interface Cleanable {
        void clean();
    }

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
