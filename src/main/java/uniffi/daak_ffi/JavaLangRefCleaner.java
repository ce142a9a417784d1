/*
 * Implements UniffiCleaner with one JDK Cleaner per instance; register schedules cleanUpTask for
 * when value becomes phantom reachable and wraps the result.
 */
package uniffi.daak_ffi;

import java.lang.ref.Cleaner;

final class JavaLangRefCleaner implements UniffiCleaner {
    private final Cleaner cleaner = Cleaner.create();

    public JavaLangRefCleaner() {
    }

    public final Cleaner getCleaner() {
        return this.cleaner;
    }

    @Override // uniffi.daak_ffi.UniffiCleaner
    public UniffiCleaner.Cleanable register(Object value, Runnable cleanUpTask) {
        return new JavaLangRefCleanable(this.cleaner.register(value, cleanUpTask));
    }
}
