/*
 * Adapts a JDK Cleaner.Cleanable to UniffiCleaner.Cleanable; clean forwards to it, and the JDK
 * runs the cleanup task at most once.
 */
package uniffi.daak_ffi;

import java.lang.ref.Cleaner;

final class JavaLangRefCleanable implements UniffiCleaner.Cleanable {
    private final Cleaner.Cleanable cleanable;

    public JavaLangRefCleanable(Cleaner.Cleanable cleanable) {
        this.cleanable = cleanable;
    }

    public final Cleaner.Cleanable getCleanable() {
        return this.cleanable;
    }

    @Override // uniffi.daak_ffi.UniffiCleaner.Cleanable
    public void clean() {
        this.cleanable.clean();
    }
}
